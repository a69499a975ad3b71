/*
 * Holds the process's standard streams, arguments and clock as an immutable value. The shared
 * instance wraps System.out, System.err, an empty argument list and the UTC system clock. modify()
 * copies any instance into a builder, so that a changed copy can be built while the original stays
 * as it is.
 */
package oracle.dbtools.entrypoint;

import java.io.PrintStream;
import java.time.Clock;

/**
 * The process the program runs in: its standard streams, command-line arguments and clock.
 */
public final class SystemState {

    private SystemState(Builder builder) {
        this.out = builder.out;
        this.err = builder.err;
        this.args = builder.args;
        this.clock = builder.clock;
    }

    public static SystemState getInstance() {
        return INSTANCE;
    }

    /**
     * Starts from every current value, so a caller replaces only the values it sets before
     * build().
     */
    public Builder modify() {
        return new Builder().out(out).err(err).args(args).clock(clock);
    }

    public PrintStream out() {
        return out;
    }

    public PrintStream err() {
        return err;
    }

    /**
     * Returns a copy, so callers cannot change the arguments this state holds.
     */
    public String[] args() {
        return args.clone();
    }

    public Clock clock() {
        return clock;
    }

    private static final SystemState INSTANCE = new Builder().out(System.out).err(System.err).args(new String[0])
            .clock(Clock.systemUTC()).build();

    private final PrintStream out;
    private final PrintStream err;
    private final String[] args;
    private final Clock clock;

    public static final class Builder {

        public Builder out(PrintStream out) {
            this.out = out;
            return this;
        }

        public Builder err(PrintStream err) {
            this.err = err;
            return this;
        }

        public Builder args(String[] args) {
            // Copies the array, so later changes to the caller's array never reach a built state;
            // a null array throws a NullPointerException here.
            this.args = args.clone();
            return this;
        }

        public Builder clock(Clock clock) {
            this.clock = clock;
            return this;
        }

        public SystemState build() {
            return new SystemState(this);
        }

        private PrintStream out;
        private PrintStream err;
        private String[] args;
        private Clock clock;
    }
}
