package oracle.dbtools.dbapi.pluggable;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * A request to the database API that runs as a named database job. Subclasses read their own
 * parameters through their {@link Builder}, whose {@code build()} checks the rules that join them.
 */
public abstract class DbApiRequest {

    protected DbApiRequest(Builder builder) {
        jobName = builder.jobName;
    }

    /**
     * The name of the database job that carries out the request.
     */
    public String getJobName() {
        return jobName;
    }

    /**
     * True when the request only reports what it would do.
     */
    public abstract boolean isDryrun();

    private final String jobName;

    /**
     * Reads the parameters of a request.
     */
    public abstract static class Builder {

        protected String jobName;

        public abstract Builder setDryrun(boolean dryrun);

        public abstract DbApiRequest build();

        /**
         * A job name unique to the millisecond, such as {@code DBAPI_JOB_20261217162750123}.
         */
        protected String generateJobName() {
            return "DBAPI_JOB_" + LocalDateTime.now().format(JOB_NAME_TIMESTAMP);
        }

        private static final DateTimeFormatter JOB_NAME_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    }
}
