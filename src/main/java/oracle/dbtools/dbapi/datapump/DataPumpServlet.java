/*
 * Starts Data Pump export and import jobs for the database user behind the injected connection,
 * over REST. A POST body is parsed into a DataPumpRequest and routed by the matched path template
 * to the export or import path. The review methods then check it against the data dictionary,
 * escape quotes and fill in job, log and file names. The request is rendered through a tash
 * template into a SQL script that runs on the shared connection, and success answers 201 with a
 * FORWARD header pointing at the new job under jobs/. GET requests go first to a resource module
 * loaded from XML, and on an admin-only connection every request needs the SQL Administrator role.
 * A credential-backed file name must be an https URI whose host and path fit an object-storage
 * layout: OCI for export, and OCI, S3 or Azure Blob Storage for import.
 */
package oracle.dbtools.dbapi.datapump;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.net.IDN;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.di.DependencyNotAvailableException;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.SQLScripts;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;

/**
 * Manage user Data Pump Export and Import jobs.
 */
@Provides
@Dispatches(
    {
       // On the export and import templates doPost sets the operation itself. On jobs/, a POST
       // takes the operation from the body, and a GET goes to the resource module when that module
       // handles it.
       @PathTemplate(name = "datapumpJobs", value = DataPumpServlet.URI + "jobs/", methods = {"GET", "POST"}),
       @PathTemplate(name = "datapumpExport", value = DataPumpServlet.URI + "export", pagination = PaginationStrategy.NOT_PAGINATED, methods = {"POST"}),
       @PathTemplate(name = "datapumpImport", value = DataPumpServlet.URI + "import", pagination = PaginationStrategy.NOT_PAGINATED, methods = {"POST"})
    }
)
@BelongsTo("ords-db-api")
@IntroducedSince("19.2.0")
@EnabledBy("database.api.enabled")
public class DataPumpServlet extends HttpServlet {
    
    // Needs at least one connection. When both are injected the default one wins, and the servlet
    // counts as admin-bound only when the admin connection is the sole one, which is what triggers
    // the role check in service. The resource module and both template resources are loaded once
    // here, so an IOException while loading the module fails construction with an
    // InternalServerException and does not surface per request.
    @Inject
    public DataPumpServlet(
            PathTemplates pathTemplates,
            @Optional Connection defaultConnection,
            @Optional @Named("admin") Connection adminConnection,
            Log log,
            ResourceModuleDelegates resourceModules,
            TashTemplates tashTemplates,
            IOStreams streams,
            ClassLoaderResources classLoaderResources,
            ObjectMapper jsonMapper
    ) {
        if (defaultConnection == null && adminConnection == null) {
            throw DependencyNotAvailableException.notAvailable(DataPumpServlet.class);
        }

        this.conn = defaultConnection == null ? adminConnection : defaultConnection;
        this.isAdminConnection = adminConnection != null && defaultConnection == null;
        this.pathTemplates = pathTemplates;
        this.log = log;
        this.tashTemplates = tashTemplates;

        this.jsonMapper = jsonMapper;

        try {
            this.delegate = resourceModules.using(DATA_PUMP_XML_RESOURCE_MODULE);
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
        this.exportTashResource = classLoaderResources.get(DATA_PUMP_EXPORT_TASH);
        this.importTashResource = classLoaderResources.get(DATA_PUMP_IMPORT_TASH);
        this.streams = streams;
    }

    // Runs before any method handler. The role check comes first, so a caller without the role
    // reaches neither the resource module nor doPost. The UnauthorizedException it throws carries
    // no detail.
    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        if( !(req instanceof HttpServletRequest) ) {
            throw new ServletException("non-HTTP request or response");
        }
        HttpServletRequest request = (HttpServletRequest)req;
        
        //on the admin connection, DataPump endpoints are only available for users with the SQL Administrator role assigned
        if( isAdminConnection && !request.isUserInRole("SQL Administrator") ) {
            log.fine(request.getRemoteUser() + " does not have SQL administrator role");
            throw new UnauthorizedException(null, null);
        }
        
        /*
         * GET requests are first offered to the resource module; everything else is handled by this servlet
         */
        boolean isDelegatedToResourceModule = request.getMethod().equals("GET") && this.delegate.service(req, resp);
        // The && short-circuit keeps the delegate away from non-GET requests. A GET the module
        // does not handle, and any other method, falls through to HttpServlet dispatch, which
        // reaches doPost for POST and the inherited default handlers otherwise.
        if( !isDelegatedToResourceModule ) {
            super.service(req, resp);
        }
    }

    /*
     * request URI /database/datapump/{export|import|jobs/}
     * JSON body
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{

        // The template is matched before the body is read, so the route name is known for
        // dispatch. The UriRequest keeps the request URI used later to build the job location.
        PathTemplateMatch uriTemplate = matchedTemplate(req);
        UriRequest uri = UriRequest.uriRequest(req);
        DataPumpRequest dataPumpRequest;
        try {
            // Jackson's InvalidFormatException is a JsonMappingException, which in turn is an
            // IOException, so the three catches run from narrowest to widest. All three give the
            // same 400, with the cause logged at finest level.
            dataPumpRequest = jsonMapper.readValue(req.getInputStream(), DataPumpRequest.class);
        }
        catch( InvalidFormatException e ) {
            log.finest(e);
            throw new BadRequestException(e, Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidFormatException", "Invalid request parameters")));
        }
        catch( JsonMappingException e ) {
            log.finest(e);
            throw new BadRequestException(e, Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidFormatException", "Invalid request parameters")));
        }
        catch( IOException e ) {
            log.finest(e);
            throw new BadRequestException(e, Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidFormatException", "Invalid request parameters")));
        }

        log.fine("DataPumpServlet pathTemplate: " + uriTemplate.name());
        // On export and import the operation from the path overwrites whatever the body said, so
        // the later review steps that compare getOperation() see a non-null value. Under jobs/ the
        // body's operation field has to choose.
        switch( uriTemplate.name() ) {
        case "datapumpExport" :
            dataPumpRequest.setOperation(EXPORT_OPERATION);
            doExport(req, resp, uri, dataPumpRequest, uriTemplate);
            break;
        case "datapumpImport" :
            dataPumpRequest.setOperation(IMPORT_OPERATION);
            doImport(req, resp, uri, dataPumpRequest, uriTemplate);
            break;
        default :
            doOperation(req, resp, uri, dataPumpRequest, uriTemplate);
        }
        
    }

    // Reads the template text, renders it with the request as the model and runs the result on the
    // shared connection. A run reported as unsuccessful is still accepted when its output carries
    // the success-with-info code and a job with the computed name is now listed for the user. Any
    // other failure becomes a 400, and an IOException while reading or running becomes a 500.
    protected void doScript(Resource resource, DataPumpRequest dataPumpRequest) {
        try {
            String scriptTash = streams.asString(resource.inputStream());
            TashTemplate template = tashTemplates.template(scriptTash, null);

            String script = template.render(dataPumpRequest);
            log.finer("DataPumpServlet script to run..." + System.lineSeparator() + script);
            Pair<Boolean, String> result = executeScript(script);
            if (!result.first()) {
                String output = result.second();
                if (!(isSuccessWithInfo(output) && userJobExists(dataPumpRequest.getJobName()))) {
                    log.finer("DataPumpServlet script was not successful..." + System.lineSeparator() + output);
                    throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DataPumpJobInvalidDefinition", "Invalid request parameters")));
                }
            }
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }

    // Returns the success flag together with the captured output. It is protected, so a subclass
    // can change how scripts run while doScript keeps its failure handling.
    protected Pair<Boolean, String> executeScript(String script) throws IOException {
        return SQLScripts.executeWithResponse(conn, script);
    }

    protected boolean isSuccessWithInfo(String output) {
        // ORA-31627: API call succeeded but more information is available
        return output != null && output.contains("ORA-31627");
    }

    // Looks the job up by exact name in the user's own job view. A SQLException is logged and read
    // as not found, so doScript then rejects the request.
    protected boolean userJobExists(String jobName) {
        String verifyStmt = "select 1 from user_datapump_jobs WHERE job_name = :job_name";
        try (PreparedStatement ps = this.conn.prepareStatement(verifyStmt)) {
            ps.setString(1, jobName);
            if (ps.executeQuery().next()) {
                return true;
            }
        } catch (SQLException e) {
            log.finer(e);
            // fall-through
        }
        return false;
    }

    protected PathTemplateMatch matchedTemplate(HttpServletRequest req) {
        return this.pathTemplates.matchedTemplate(req);
    }
    
    // Answers 201 Created with no body and puts the new job's URI in the InternalHeaders FORWARD
    // header. A failure reading the current schema becomes a 500.
    protected void sendResponse(HttpServletResponse resp, UriRequest uri, DataPumpRequest dataPumpRequest, PathTemplateMatch uriTemplate){
        try {
            URI jobItemURI = dataPumpJobItemURI(uri, dataPumpRequest, uriTemplate);
            resp.setStatus(HttpServletResponse.SC_CREATED);
            InternalHeaders.FORWARD.set(resp, jobItemURI.toString());
        }
        catch( SQLException e ) {
            throw new InternalServerException(e);
        }
    }
   
    // Builds the job item URI from the request URI. The export and import paths have no trailing
    // slash, so resolving ./jobs/ replaces their last segment: /database/datapump/export becomes
    // /database/datapump/jobs/. The jobs/ path already ends in a slash and is used as it stands.
    // The item is then the path-encoded schema,jobname/ text, so schema HR and job
    // DATAPUMP_REST_EXPORT_<stamp> give jobs/ followed by the encoded
    // HR,DATAPUMP_REST_EXPORT_<stamp>/.
    private URI dataPumpJobItemURI(UriRequest uri, DataPumpRequest dataPumpRequest, PathTemplateMatch uriTemplate) throws SQLException {
        URI jobCollectionsURI = null;
        switch( uriTemplate.name() ) {
        case "datapumpExport" :
            jobCollectionsURI = uri.getURI().resolve("./jobs/");
            break;
        case "datapumpImport" :
            jobCollectionsURI = uri.getURI().resolve("./jobs/");
            break;
        default :
            jobCollectionsURI = uri.getURI();
        } 
        return jobCollectionsURI.resolve(URLEncoding.encodePath(conn.getSchema() + "," + dataPumpRequest.getJobName() + "/"));
   }
    
    /*
     * request URI database/datapump/export
     */
    private void doExport(HttpServletRequest req, HttpServletResponse resp, UriRequest uri, DataPumpRequest dataPumpRequest, PathTemplateMatch uriTemplate){

        // The review has to come before the script, because it sets the job, file and log names
        // the template renders. sendResponse then reuses that same job name for the location.
        log.fine("DataPumpServlet doExport: " + dataPumpRequest);
        reviewExportRequest(dataPumpRequest);
        doScript(this.exportTashResource, dataPumpRequest);

        sendResponse(resp, uri, dataPumpRequest, uriTemplate);
    }

    private void doImport(HttpServletRequest req, HttpServletResponse resp, UriRequest uri, DataPumpRequest dataPumpRequest, PathTemplateMatch uriTemplate){
    
        // Same order as doExport, with the import review and the import template.
        log.fine("DataPumpServlet doImport: " + dataPumpRequest);
        reviewImportRequest(dataPumpRequest);
        doScript(this.importTashResource, dataPumpRequest);

        sendResponse(resp, uri, dataPumpRequest, uriTemplate);
    }

    /*
     * request URI database/datapump/jobs/
     * {"operation":"EXPORT", : one of supported operations
     * ... : parameters dependent on the operation 
     */
    private void doOperation(HttpServletRequest req, HttpServletResponse resp, UriRequest uri, DataPumpRequest dataPumpRequest, PathTemplateMatch uriTemplate){
        /* 
         * validate operation parameter
         */
        if(dataPumpRequest.operation == null){
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "OperationParameterRequired", "Invalid request parameters")));
        }
        
        // Matching is exact and case-sensitive, so only EXPORT and IMPORT pass; a lowercase export
        // falls to the 400 default.
        switch(dataPumpRequest.operation) {
        case EXPORT_OPERATION:
            doExport(req, resp, uri, dataPumpRequest, uriTemplate);
            break;
        case IMPORT_OPERATION:
            doImport(req, resp, uri, dataPumpRequest, uriTemplate);
            break;
        default:
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "OperationParameterInvalid", "Invalid request parameters")));
        }
    }

    // A given credential name must name an enabled credential owned by the user. The bind value
    // passes through dbms_assert.simple_sql_name inside the query, and any SQLException, including
    // one raised by that assertion, ends as the same 400. On a match the credential becomes the
    // file directory with file type "5". Both reviews run this after reviewDataPumpDir, so when
    // both are given these values overwrite the directory's.
    private void reviewCredentialName(DataPumpRequest dataPumpRequest){
        if (dataPumpRequest.getCredentialName() != null) {
            /*
             * verify credential-name
             */
            String verifyStmt = "select 1 from user_credentials where credential_name = sys.dbms_assert.simple_sql_name(:credential_name) and upper(enabled) = 'TRUE'";
            try (PreparedStatement ps = this.conn.prepareStatement(verifyStmt)) {
                ps.setString(1, dataPumpRequest.getCredentialName());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DataPumpCredentialsParameterInvalid", "Invalid request parameters")));
                    }
                    dataPumpRequest.setAddFileDir(dataPumpRequest.getCredentialName());
                    dataPumpRequest.setAddFileType("5");
                }
            } catch (SQLException e) {
                log.finer(e);
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DataPumpCredentialsParameterInvalid", "Invalid request parameters" )));
            }
        }
    }
    
    // The directory must appear in all_directories for this user. On a match it becomes the file
    // directory with file type "1", which a later credential check may replace.
    private void reviewDataPumpDir(DataPumpRequest dataPumpRequest){
        if (dataPumpRequest.getDataPumpDir() != null) {
            /*
             * verify datapump-dir
             */
            String verifyStmt = "select 1 from all_directories where directory_name = sys.dbms_assert.simple_sql_name(:datapump_dir)";
            try (PreparedStatement ps = this.conn.prepareStatement(verifyStmt)) {
                ps.setString(1, dataPumpRequest.getDataPumpDir());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DataPumpDirectoryParameterInvalid", "Invalid request parameters")));
                    }
                    dataPumpRequest.setAddFileDir(dataPumpRequest.getDataPumpDir());
                    dataPumpRequest.setAddFileType("1");
                }
            } catch (SQLException e) {
                log.finer(e);
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DataPumpDirectoryParameterInvalid", "Invalid request parameters" )));
            }
        } 
    }
    
    // Validation runs first, then derived values are filled in. The job name gets a yyyyMMddHHmmss
    // stamp and the file and log names a yyyy-MM-dd-HH_mm_ss stamp, taken from two separate now()
    // calls. reviewFilter runs after reviewExpressions, so the IN list it adds is escaped there
    // and is not passed through escapeExpression again. reviewFileName relies on the operation set
    // in doPost or doOperation being non-null.
    private void reviewExportRequest(DataPumpRequest dataPumpRequest){
        /* 
         * validate parameters
         */
        reviewDataPumpDir(dataPumpRequest);
        
        reviewJobMode(dataPumpRequest);
        
        reviewThreads(dataPumpRequest);
        
        reviewExpressions(dataPumpRequest);
        
        reviewCredentialName(dataPumpRequest);
        
        reviewKeepMaster(dataPumpRequest);

        /*
         * complete request attributes
         */
        String jobNameTimestamp = LocalDateTime.now().format(jobNameDateTimeFormatter);
        dataPumpRequest.setJobName("DATAPUMP_REST_EXPORT_" + jobNameTimestamp);
        String fileNameTimestamp = LocalDateTime.now().format(fileNameDateTimeFormatter);
        reviewFileName(dataPumpRequest, fileNameTimestamp);
        dataPumpRequest.setLogFileName("EXPDAT-" + fileNameTimestamp + ".LOG");
        reviewFilter(dataPumpRequest);
    }
    
    // Escapes each user-supplied metadata filter expression in place, across the name, schema and
    // tablespace lists. A null expression in any of them gives a 400 naming expression.
    private void reviewExpressions(DataPumpRequest dataPumpRequest){
        for (MetadataFilterExpression filter : dataPumpRequest.nameExpressions) {
            filter.setExpression(escapeExpression(filter));
        }

        for (MetadataFilterExpression filter : dataPumpRequest.schemaExpressions) {
            filter.setExpression(escapeExpression(filter));
        }
        
        for (MetadataFilterExpression filter : dataPumpRequest.tablespaceExpressions) {
            filter.setExpression(escapeExpression(filter));
        }
    }
    
    // A null entry in remap_schemas, or a missing source or target, gives a 400 naming the missing
    // parameter. Both sides are quote-escaped the same way as filter expressions.
    private void reviewRemapSchemas(DataPumpRequest dataPumpRequest){
        for (RemapSchema remapSchema : dataPumpRequest.remapSchemas) {
            if (remapSchema == null) {
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER", "Invalid request parameters", "remap_schemas")));
            }
            remapSchema.setSource(escapeRequiredValue(remapSchema.source, "source"));
            remapSchema.setTarget(escapeRequiredValue(remapSchema.target, "target"));
        }
    }
    
    private String escapeExpression(MetadataFilterExpression filter){
        if(filter.expression == null){
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER", "Invalid request parameters", "expression")));
        }
        return escapeExpression(filter.expression);
    }
    
    // First folds already doubled quotes back to single ones, then doubles every quote, so doubled
    // and undoubled input end the same: both O'Brien and O''Brien become O''Brien.
    private String escapeExpression(String expression){
        return expression.replaceAll("''", "'").replaceAll("'", "''");
    }
    
    // Shared null check for remap fields; the parameter name goes into the error message.
    private String escapeRequiredValue(String value, String parameterName){
        if(value == null){
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER", "Invalid request parameters", parameterName)));
        }
        return escapeExpression(value);
    }

    // Import needs a file name; export needs one only when a credential is given. The URI check
    // sees the raw name before any escaping. The EXPDAT%U default for export is set only after
    // that check, so it never passes through it. Every name that remains is then quote-escaped.
    private void reviewFileName(DataPumpRequest dataPumpRequest, String fileNameTimestamp){
        /*
         * FILE_NAME is required for operation IMPORT
         */
        if (dataPumpRequest.getOperation().equals(IMPORT_OPERATION)) {
            if (dataPumpRequest.getFileName() == null) {
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DataPumpImportFileNameParameterRequired", "Invalid request parameters")));
            }
        }
        /*
         * FILE_NAME is required for EXPORT operation when credential-name is used, (as default FILE_NAME="EXPDAT%U-"...)
         */
        else if (dataPumpRequest.getOperation().equals(EXPORT_OPERATION) && dataPumpRequest.getCredentialName() != null) {
            if (dataPumpRequest.getFileName() == null) {
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DataPumpExportWithCredentialsFileNameParameterRequired", "Invalid request parameters")));
            }
        }
        
        if (dataPumpRequest.getCredentialName() != null) {
            reviewCredentialBackedFileName(dataPumpRequest);
        }
        if (dataPumpRequest.getOperation().equals(EXPORT_OPERATION)) {
            if (dataPumpRequest.getFileName() == null) {
                dataPumpRequest.setFileName("EXPDAT%U-" + fileNameTimestamp +".DMP");
            }
        }
        if (dataPumpRequest.getFileName() != null) {
            dataPumpRequest.setFileName(escapeSqlLiteral(dataPumpRequest.getFileName()));
        }
    }
    
    // Doubles each single quote for use inside a SQL string literal. Unlike escapeExpression it
    // does not fold existing pairs first, so O''Brien becomes O''''Brien.
    private String escapeSqlLiteral(String value) {
        return value.replace("'", "''");
    }
    
    // URI.create throws IllegalArgumentException on a syntax error, and IDN.toASCII in the host
    // checks throws the same type for a host it can't convert. Both therefore end in the same 400
    // as a URI of the wrong shape.
    private void reviewCredentialBackedFileName(DataPumpRequest dataPumpRequest) {
        try {
            URI uri = java.net.URI.create(escapeInvalidPercentsForUri(dataPumpRequest.getFileName()));
            if (!isCredentialBackedFileUri(dataPumpRequest.getOperation(), uri)) {
                throw invalidCredentialFileName();
            }
        } catch (IllegalArgumentException e) {
            throw invalidCredentialFileName();
        }
    }
    
    // Replaces each % that is not followed by two hex digits with %25, so URI.create can parse
    // names that carry literal percent signs; valid escapes stay. Example: a%2Fb%Ufile% becomes
    // a%2Fb%25Ufile%25, since %2F is kept, %U is not two hex digits, and the last % has nothing
    // after it.
    private String escapeInvalidPercentsForUri(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '%') {
                if (i + 2 >= value.length() || !isHexDigit(value.charAt(i + 1)) || !isHexDigit(value.charAt(i + 2))) {
                    escaped.append("%25");
                    continue;
                }
            }
            escaped.append(ch);
        }
        return escaped.toString();
    }
    
    private boolean isHexDigit(char ch) {
        return (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f');
    }
    
    // The shape check applies to both operations. Export then accepts only the OCI object storage
    // layouts, import also S3 and Azure Blob Storage, and any other operation is refused.
    private boolean isCredentialBackedFileUri(String operation, URI uri) {
        if (!hasSupportedCredentialBackedUriShape(uri)) {
            return false;
        }
        if (EXPORT_OPERATION.equals(operation)) {
            return isOciObjectStorageUri(uri);
        }
        if (IMPORT_OPERATION.equals(operation)) {
            return isOciObjectStorageUri(uri) || isAwsS3Uri(uri) || isAzureBlobStorageUri(uri);
        }
        return false;
    }
    
    // The scheme must be https in any case, with no user info, query, fragment or explicit port.
    // getPort() is -1 only when no port is written, so even :443 is refused.
    private boolean hasSupportedCredentialBackedUriShape(URI uri) {
        return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getRawUserInfo() == null
                && uri.getRawQuery() == null
                && uri.getRawFragment() == null
                && uri.getPort() == -1;
    }
    
    // Either the native layout (an objectstorage host with an /n/.../b/.../o/... path, optionally
    // behind /p/<token>/) or the Swift layout (a swiftobjectstorage host with a /v1/... path). The
    // host and the path must belong to the same layout.
    private boolean isOciObjectStorageUri(URI uri) {
        String host = uri.getHost();
        String rawPath = uri.getRawPath();
        return (isObjectStorageHost(host) && isObjectStoragePath(rawPath))
                || (isSwiftObjectStorageHost(host) && isSwiftObjectStoragePath(rawPath));
    }

    // The normalized host is split into labels and the path on /, both keeping trailing empty
    // strings. Path-style hosts such as s3-eu-west-1.amazonaws.com or s3.eu-west-1.amazonaws.com
    // need /bucket/key. Virtual-hosted hosts such as bucket.s3.eu-west-1.amazonaws.com need /key.
    // A // anywhere is refused, and so is /bucket/, whose third segment is empty.
    private boolean isAwsS3Uri(URI uri) {
        String host = normalizedHost(uri);
        String rawPath = uri.getRawPath();
        if (host == null || rawPath == null || rawPath.indexOf("//") >= 0) {
            return false;
        }
        String[] labels = host.split("\\.", -1);
        String[] segments = rawPath.split("/", -1);
        return (isAwsS3PathStyleHost(labels) && hasBucketObjectPath(segments))
                || (isAwsS3VirtualHostedStyleHost(labels) && hasObjectPath(segments));
    }

    // The host must be <account>.blob.core.windows.net, where the account is one DNS label, so
    // a.b.blob.core.windows.net fails on the dot. The path must be /container/blob with no empty
    // segment.
    private boolean isAzureBlobStorageUri(URI uri) {
        String host = normalizedHost(uri);
        if (host == null || !host.endsWith(AZURE_BLOB_STORAGE_DOMAIN_SUFFIX)) {
            return false;
        }
        String accountName = host.substring(0, host.length() - AZURE_BLOB_STORAGE_DOMAIN_SUFFIX.length());
        String rawPath = uri.getRawPath();
        return isDnsLabel(accountName) &&
                rawPath != null &&
                rawPath.indexOf("//") < 0 &&
                hasBucketObjectPath(rawPath.split("/", -1));
    }

    // Converts the host to ASCII and lowercases it, because isDnsLabel accepts only lowercase
    // letters, digits and hyphens. Returns null when the URI has no parsed host.
    private String normalizedHost(URI uri) {
        String host = uri.getHost();
        return host == null ? null : IDN.toASCII(host).toLowerCase(Locale.ROOT);
    }

    // Three labels, s3-<region>.amazonaws.com, or four, s3.<region>.amazonaws.com. The exact label
    // counts keep longer hosts out.
    private boolean isAwsS3PathStyleHost(String[] labels) {
        return (labels.length == 3 && isS3RegionServiceLabel(labels[0]) && AWS_DOMAIN_SECOND_LEVEL.equals(labels[1]) && AWS_DOMAIN_TOP_LEVEL.equals(labels[2]))
                || (labels.length == 4 && AWS_S3_SERVICE_LABEL.equals(labels[0]) && isDnsLabel(labels[1]) && AWS_DOMAIN_SECOND_LEVEL.equals(labels[2]) && AWS_DOMAIN_TOP_LEVEL.equals(labels[3]));
    }

    // The same two forms with one bucket label in front, giving four or five labels.
    private boolean isAwsS3VirtualHostedStyleHost(String[] labels) {
        return (labels.length == 4 && isDnsLabel(labels[0]) && isS3RegionServiceLabel(labels[1]) && AWS_DOMAIN_SECOND_LEVEL.equals(labels[2]) && AWS_DOMAIN_TOP_LEVEL.equals(labels[3]))
                || (labels.length == 5 && isDnsLabel(labels[0]) && AWS_S3_SERVICE_LABEL.equals(labels[1]) && isDnsLabel(labels[2]) && AWS_DOMAIN_SECOND_LEVEL.equals(labels[3]) && AWS_DOMAIN_TOP_LEVEL.equals(labels[4]));
    }

    // Needs s3- followed by a DNS label; a bare s3- leaves an empty rest and fails.
    private boolean isS3RegionServiceLabel(String label) {
        return label.startsWith("s3-") && isDnsLabel(label.substring(3));
    }

    // Segment 0 is the empty text before the leading slash, so segments 1 and 2 are the bucket and
    // the first key part. Further segments are allowed, as in /bucket/dir/key.
    private boolean hasBucketObjectPath(String[] segments) {
        return segments.length > 2 && !segments[1].isEmpty() && !segments[2].isEmpty();
    }

    // Needs a nonempty first segment after the leading slash.
    private boolean hasObjectPath(String[] segments) {
        return segments.length > 1 && !segments[1].isEmpty();
    }
    
    private boolean isObjectStorageHost(String host) {
        return isServiceObjectStorageHost(host, OCI_OBJECT_STORAGE_SERVICE_LABEL);
    }
    
    private boolean isSwiftObjectStorageHost(String host) {
        return isServiceObjectStorageHost(host, OCI_SWIFT_OBJECT_STORAGE_SERVICE_LABEL);
    }
    
    // The service label may be the first label or follow one DNS label; then comes one region
    // label, then a realm domain that must end the host. Example:
    // objectstorage.region-1.oraclecloud.com splits into four labels, with the service at 0, the
    // region at 1 and the realm check starting at 2. A host with one more label in front shifts
    // each index by one.
    private boolean isServiceObjectStorageHost(String host, String serviceLabel) {
        if (host == null) {
            return false;
        }
        String asciiHost = IDN.toASCII(host).toLowerCase(Locale.ROOT);
        String[] labels = asciiHost.split("\\.", -1);
        int objectStorageLabelIndex = objectStorageLabelIndex(labels, serviceLabel);
        if (objectStorageLabelIndex < 0) {
            return false;
        }
        int regionIndex = objectStorageLabelIndex + 1;
        int realmDomainIndex = regionIndex + 1;
        return labels.length > realmDomainIndex + 1 && isDnsLabel(labels[regionIndex]) && isRealmDomain(labels, realmDomainIndex);
    }
    
    // Returns 0 or 1 for the two allowed positions and -1 otherwise.
    private int objectStorageLabelIndex(String[] labels, String serviceLabel) {
        if (labels.length > 0 && serviceLabel.equals(labels[0])) {
            return 0;
        }
        if (labels.length > 1 && isDnsLabel(labels[0]) && serviceLabel.equals(labels[1])) {
            return 1;
        }
        return -1;
    }
    
    private boolean isRealmDomain(String[] labels, int offset) {
        return isOracleCloudRealmDomain(labels, offset) || isCustomerOciRealmDomain(labels, offset);
    }
    
    // Accepts a commercial or government realm domain, either directly after the region or behind
    // an extra oci label, as in oci.oraclecloud.com.
    private boolean isOracleCloudRealmDomain(String[] labels, int offset) {
        return isOracleCloudDomain(labels, offset)
                || isOracleGovCloudDomain(labels, offset)
                || (labels.length > offset && "oci".equals(labels[offset])
                    && (isOracleCloudDomain(labels, offset + 1) || isOracleGovCloudDomain(labels, offset + 1)));
    }
    
    // Exactly two labels must remain. oraclecloud pairs with com, cn or eu, while oraclecloud
    // followed by digits pairs only with com: oraclecloud8.com passes and oraclecloud8.eu does
    // not.
    private boolean isOracleCloudDomain(String[] labels, int offset) {
        if (labels.length != offset + 2) {
            return false;
        }
        String secondLevelDomain = labels[offset];
        String topLevelDomain = labels[offset + 1];
        if (OCI_REALM_SECOND_LEVEL.equals(secondLevelDomain)) {
            return OCI_REALM_TOP_LEVEL_US.equals(topLevelDomain)
                    || OCI_REALM_TOP_LEVEL_CN.equals(topLevelDomain)
                    || OCI_REALM_TOP_LEVEL_EU.equals(topLevelDomain);
        }
        return isNumberedOracleCloudSecondLevelDomain(secondLevelDomain) && OCI_REALM_TOP_LEVEL_US.equals(topLevelDomain);
    }
    
    // oraclegovcloud followed by com or uk, ending the host.
    private boolean isOracleGovCloudDomain(String[] labels, int offset) {
        return matchesSuffix(labels, offset, OCI_GOV_CLOUD_REALM_SECOND_LEVEL, OCI_REALM_TOP_LEVEL_US)
                || matchesSuffix(labels, offset, OCI_GOV_CLOUD_REALM_SECOND_LEVEL, OCI_REALM_TOP_LEVEL_UK);
    }
    
    // The bare prefix is left to the caller's own check, so here at least one character must
    // follow it, and every one must be an ASCII digit; oraclecloudx fails.
    private boolean isNumberedOracleCloudSecondLevelDomain(String label) {
        if (!label.startsWith(OCI_REALM_SECOND_LEVEL) || OCI_REALM_SECOND_LEVEL.equals(label)) {
            return false;
        }
        for (int i = OCI_REALM_SECOND_LEVEL.length(); i < label.length(); i++) {
            char ch = label.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }
    
    // Exact-length match, so the suffix labels must end the array. For a.b.c at offset 1, the
    // suffix b,c matches, but for a.b.c.d it does not.
    private boolean matchesSuffix(String[] labels, int offset, String... suffix) {
        if (labels.length != offset + suffix.length) {
            return false;
        }
        for (int i = 0; i < suffix.length; i++) {
            if (!suffix[i].equals(labels[offset + i])) {
                return false;
            }
        }
        return true;
    }
    
    // Exactly oci.customer-oci.com as the last three labels.
    private boolean isCustomerOciRealmDomain(String[] labels, int offset) {
        return labels.length == offset + 3
                && OCI_LABEL.equals(labels[offset])
                && OCI_CUSTOMER_OCI_LABEL.equals(labels[offset + 1])
                && OCI_REALM_TOP_LEVEL_US.equals(labels[offset + 2]);
    }
    
    // Allows 1 to 63 characters (the DNS label limit) of lowercase letters, digits and inner
    // hyphens. Uppercase fails, so hosts are lowercased before they reach here.
    private boolean isDnsLabel(String label) {
        if (label.isEmpty() || label.length() > 63 || label.charAt(0) == '-' || label.charAt(label.length() - 1) == '-') {
            return false;
        }
        for (int i = 0; i < label.length(); i++) {
            char ch = label.charAt(i);
            if (!((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '-')) {
                return false;
            }
        }
        return true;
    }
    
    // The native layout starts at the path root, /n/<namespace>/b/<bucket>/o/<object>, or sits
    // behind /p/<token>/. Counting the leading empty segment, the first form needs more than 6
    // segments and the second more than 8. /n/ns/b/bkt/o/dir/file.dmp gives 8 segments and passes,
    // with the object taking the rest.
    private boolean isObjectStoragePath(String rawPath) {
        if (rawPath == null || rawPath.indexOf("//") >= 0) {
            return false;
        }
        String[] segments = rawPath.split("/", -1);
        return isNamespaceBucketObjectPath(segments, 1)
                || (segments.length > 8
                    && "p".equals(segments[1])
                    && !segments[2].isEmpty()
                    && isNamespaceBucketObjectPath(segments, 3));
    }

    // offset points at the n segment. Each marker must be followed by a nonempty value, and
    // segments past offset+5 belong to the object name.
    private boolean isNamespaceBucketObjectPath(String[] segments, int offset) {
        return segments.length > offset + 5
                && "n".equals(segments[offset])
                && !segments[offset + 1].isEmpty()
                && "b".equals(segments[offset + 2])
                && !segments[offset + 3].isEmpty()
                && "o".equals(segments[offset + 4])
                && !segments[offset + 5].isEmpty();
    }
    
    // Needs /v1/ followed by at least three nonempty segments: /v1/ns/bkt/file.dmp splits into
    // five segments.
    private boolean isSwiftObjectStoragePath(String rawPath) {
        if (rawPath == null || rawPath.indexOf("//") >= 0) {
            return false;
        }
        String[] segments = rawPath.split("/", -1);
        return segments.length > 4
                && "v1".equals(segments[1])
                && !segments[2].isEmpty()
                && !segments[3].isEmpty()
                && !segments[4].isEmpty();
    }
    
    // Every credential file-name rejection goes through here, so all of them carry the same
    // message key.
    private BadRequestException invalidCredentialFileName() {
        return new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DataPumpExportWithCredentialsFileNameInvalid", "Invalid request parameters" )));
    }

    private void reviewFilter(DataPumpRequest dataPumpRequest){
        // reviewJobMode has already rejected names that are not DataPumpJobMode constants; without
        // a job mode the job runs in its default mode and takes no filter check.
        if (dataPumpRequest.getJobMode() == null) {
            return;
        }
        // valueOf cannot throw here, because reviewExportRequest runs reviewJobMode first.
        DataPumpJobMode jobMode = DataPumpJobMode.valueOf(dataPumpRequest.getJobMode());
        
        // A FULL job takes no filter list; a filter there gives a 400.
        if (jobMode == DataPumpJobMode.FULL) {
            if (dataPumpRequest.filter != null) {
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DataPumpFilterParameterInvalid", "Invalid request parameters")));
            }
            return;
        }

        // Any other mode needs either a filter list or at least one name, schema or tablespace
        // expression.
        if (dataPumpRequest.filter == null && dataPumpRequest.nameExpressions.isEmpty() && dataPumpRequest.schemaExpressions.isEmpty()  && dataPumpRequest.tablespaceExpressions.isEmpty()) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DataPumpFilterParameterInvalid", "Invalid request parameters")));
        }

        if (dataPumpRequest.filter != null) {
            // Names are separated by commas. StringTokenizer skips empty tokens, so a filter made
            // only of commas yields no tokens and a 400.
            StringTokenizer tokenizer = new StringTokenizer(dataPumpRequest.filter, ",");

            if (!tokenizer.hasMoreTokens()) {
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DataPumpFilterParameterInvalid", "Invalid request parameters")));
            }
            
            StringBuffer metadataExpr = new StringBuffer();
            
            // Builds IN('A','B') from the trimmed, quote-escaped names, so a filter of HR, SCOTT
            // gives IN('HR','SCOTT').
            metadataExpr.append("IN(");
            int fieldsCounter = 0;
            while (tokenizer.hasMoreTokens()) {
                if (fieldsCounter > 0) {
                    metadataExpr.append(",");
                }
                metadataExpr.append("'");
                metadataExpr.append(escapeSqlLiteral(tokenizer.nextToken().trim()));
                metadataExpr.append("'");
                fieldsCounter++;
            }
            metadataExpr.append(")");
            
            // The whole IN text has its quotes doubled once more, the same level escapeExpression
            // gives user expressions: IN('HR','SCOTT') is stored as IN(''HR'',''SCOTT''). The job
            // mode decides which expression list receives it.
            if (jobMode == DataPumpJobMode.SCHEMA) {
                MetadataFilterExpression mfe = new MetadataFilterExpression();
                mfe.expression = escapeSqlLiteral(metadataExpr.toString());
                dataPumpRequest.getSchemaExpressions().add(mfe);
            }

            if (jobMode == DataPumpJobMode.TABLE) {
                MetadataFilterExpression mfe = new MetadataFilterExpression();
                mfe.expression = escapeSqlLiteral(metadataExpr.toString());
                dataPumpRequest.getNameExpressions().add(mfe);
            }
            
            if (jobMode == DataPumpJobMode.TABLESPACE) {
                MetadataFilterExpression mfe = new MetadataFilterExpression();
                mfe.expression = escapeSqlLiteral(metadataExpr.toString());
                dataPumpRequest.getTablespaceExpressions().add(mfe);
            }
            
        }
    }
    
    // Runs the same steps as the export review, plus the remap_schemas checks and without
    // reviewFilter, so a filter is neither checked nor expanded here. reviewFileName requires a
    // file name for import.
    private void reviewImportRequest(DataPumpRequest dataPumpRequest){

        /* 
         * validate parameters
         */
        reviewDataPumpDir(dataPumpRequest);
        
        reviewJobMode(dataPumpRequest);
        
        reviewThreads(dataPumpRequest);
        
        reviewExpressions(dataPumpRequest);
        
        reviewRemapSchemas(dataPumpRequest);
        
        reviewCredentialName(dataPumpRequest);
        
        reviewKeepMaster(dataPumpRequest);
        
        /*
         * complete request attributes
         */
        String jobNameTimestamp = LocalDateTime.now().format(jobNameDateTimeFormatter);
        dataPumpRequest.setJobName("DATAPUMP_REST_IMPORT_" + jobNameTimestamp);
        String fileNameTimestamp = LocalDateTime.now().format(fileNameDateTimeFormatter);
        reviewFileName(dataPumpRequest, fileNameTimestamp);
        dataPumpRequest.setLogFileName("IMPDAT-" + fileNameTimestamp + ".LOG");
    }

    // Case-sensitive: a given name must match a DataPumpJobMode constant exactly, and an absent
    // mode is allowed.
    private void reviewJobMode(DataPumpRequest dataPumpRequest){
        if (dataPumpRequest.getJobMode() != null) {
            try {
                DataPumpJobMode.valueOf(dataPumpRequest.getJobMode());
            } catch (IllegalArgumentException e) {
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DataPumpJobModeParameterInvalid", "Invalid request parameters")));
            }
        }
    }

    // When present, threads must be at least 1; no upper bound is checked here.
    private void reviewThreads(DataPumpRequest dataPumpRequest){
        if (dataPumpRequest.threads != null) {
            if(dataPumpRequest.threads.intValue() < 1) {
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DataPumpThreadsParameterInvalid", "Invalid request parameters")));
            }
        }
    }
    
    // When present, keepMaster must be 0 or 1.
    private void reviewKeepMaster(DataPumpRequest dataPumpRequest){
        if (dataPumpRequest.keepMaster != null) {
            int keepMaster = dataPumpRequest.keepMaster;
            if(keepMaster > 1 || keepMaster < 0) {
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DataPumpKeepMasterParameterInvalid", "Invalid request parameters")));
            }
        }
    }

    // Shared by the dictionary checks, the schema lookup for the job URI and the script runs;
    // chosen in the constructor.
    private final Connection conn;
    // True only when the admin connection was the sole one injected; it gates the role check in
    // service.
    private final boolean isAdminConnection;
    private final PathTemplates pathTemplates;
    // The resource module that gets the first chance at GET requests.
    private final ResourceModuleDelegate delegate;     
    
    // Stamp used in the default dump file name and in the log file name.
    private final DateTimeFormatter fileNameDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH_mm_ss");
    private final Log log;
    private final Resource exportTashResource;
    private final Resource importTashResource;
    // Digits-only stamp appended to the job name.
    private final DateTimeFormatter jobNameDateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private final ObjectMapper jsonMapper;

    private final TashTemplates tashTemplates;
    private final IOStreams streams;

    private static final long serialVersionUID = 4091003572675629012L;
    // Public, so the path template annotations on the class can build their paths from it.
    public static final String URI = "/database/datapump/";
    private static final String DATA_PUMP_EXPORT_TASH = "oracle/dbtools/dbapi/datapump/datapump_export.tash";
    private static final String DATA_PUMP_IMPORT_TASH = "oracle/dbtools/dbapi/datapump/datapump_import.tash";
    private static final String DATA_PUMP_XML_RESOURCE_MODULE = "META-INF/modules/dbapi/sections/datapump/datapump.xml";
    // Compared case-sensitively in doOperation, reviewFileName and isCredentialBackedFileUri.
    private static final String EXPORT_OPERATION = "EXPORT";
    private static final String IMPORT_OPERATION = "IMPORT";
    // The leading dot is part of the suffix, so the substring before it is just the account label.
    private static final String AZURE_BLOB_STORAGE_DOMAIN_SUFFIX = ".blob.core.windows.net";
    private static final String AWS_DOMAIN_SECOND_LEVEL = "amazonaws";
    private static final String AWS_DOMAIN_TOP_LEVEL = "com";
    private static final String AWS_S3_SERVICE_LABEL = "s3";
    private static final String OCI_GOV_CLOUD_REALM_SECOND_LEVEL = "oraclegovcloud";
    private static final String OCI_LABEL = "oci";
    private static final String OCI_CUSTOMER_OCI_LABEL = "customer-oci";
    private static final String OCI_OBJECT_STORAGE_SERVICE_LABEL = "objectstorage";
    private static final String OCI_REALM_SECOND_LEVEL = "oraclecloud";
    private static final String OCI_REALM_TOP_LEVEL_UK = "uk";
    private static final String OCI_REALM_TOP_LEVEL_US = "com";
    private static final String OCI_REALM_TOP_LEVEL_CN = "cn";
    private static final String OCI_REALM_TOP_LEVEL_EU = "eu";
    private static final String OCI_SWIFT_OBJECT_STORAGE_SERVICE_LABEL = "swiftobjectstorage";
}
