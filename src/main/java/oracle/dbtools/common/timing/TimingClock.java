package oracle.dbtools.common.timing;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The current time, for timestamps that are compared with other clocks (token issue and expiry).
 */
@Provides
public class TimingClock {

    /**
     * @return the milliseconds since the epoch
     */
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
