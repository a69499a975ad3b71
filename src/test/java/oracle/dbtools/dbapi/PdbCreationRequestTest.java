package oracle.dbtools.dbapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import oracle.dbtools.dbapi.pluggable.PdbCreationRequest;
import oracle.dbtools.dbapi.util.ParameterValidateHelper;
import oracle.dbtools.http.errors.BadRequestException;

/**
 * J30: a PDB creation request read from JSON with its rules, and the validators it rests on.
 */
class PdbCreationRequestTest {

    private final ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.WRAP_EXCEPTIONS);

    @Test
    void readsRequestFromJson() throws Exception {
        PdbCreationRequest request = mapper.readValue("{\"new_pdb_name\":\"SALES\",\"source_pdb_name\":\"PDB1\","
                + "\"file_name_convert\":\"('/a/','/b/')\",\"snapshot_scn\":\" 42 \",\"xml_file_action\":\" copy \","
                + "\"create_file_dest\":\"/u01/data\",\"storage\":\"(MAXSIZE 2G)\"}", PdbCreationRequest.class);
        assertEquals("SALES", request.getNewPdbName());
        assertEquals("PDB1", request.getSourcePdbName());
        assertEquals("(''''/a/'''',''''/b/'''')", request.getFileNameConvert());
        assertEquals("42", request.getSnapshotScn());
        assertEquals("COPY", request.getXmlFileAction());
        assertEquals("''''/u01/data''''", request.getCreateFileDest());
        assertTrue(request.isOpenPdb());
        assertFalse(request.isDryrun());
        assertTrue(request.getJobName().startsWith("DBAPI_JOB_"));
    }

    @Test
    void refusesBrokenRules() {
        BadRequestException twoSources = assertThrows(BadRequestException.class, () -> mapper.readValue(
                "{\"new_pdb_name\":\"SALES\",\"source_pdb_name\":\"PDB1\",\"admin_user\":\"ADMIN\"}", PdbCreationRequest.class));
        assertEquals("The request gives more than one way to create the pluggable database, more than one snapshot, "
                + "or both a keystore and an admin password", twoSources.reasons().get(0).message().toString(Locale.ENGLISH));
        BadRequestException noName = assertThrows(BadRequestException.class,
                () -> mapper.readValue("{\"source_pdb_name\":\"PDB1\"}", PdbCreationRequest.class));
        assertEquals("The request parameter new_pdb_name is required", noName.getMessage());
        // a refusal by a setter reaches the reader as the cause of Jackson's mapping exception
        JsonMappingException wrapped = assertThrows(JsonMappingException.class,
                () -> mapper.readValue("{\"new_pdb_name\":\"1PDB\"}", PdbCreationRequest.class));
        BadRequestException badName = (BadRequestException) wrapped.getCause();
        assertEquals("The request parameter new_pdb_name is not valid", badName.getMessage());
        assertThrows(BadRequestException.class, () -> mapper.readValue(
                "{\"new_pdb_name\":\"A\",\"snapshot_name\":\"S\",\"snapshot_scn\":\"1\"}", PdbCreationRequest.class));
        assertThrows(BadRequestException.class, () -> mapper.readValue(
                "{\"new_pdb_name\":\"A\",\"admin_password\":\"x\",\"keystore_password\":\"k\"}", PdbCreationRequest.class));
    }

    @Test
    void validatorsAcceptAndRefuse() {
        ParameterValidateHelper.validateFilePath(".", "dest");
        ParameterValidateHelper.validateXmlFile("/u01/pdb.xml", "xml");
        ParameterValidateHelper.validateMode("every 5 minutes", "mode");
        ParameterValidateHelper.validateInstances("ALL EXCEPT ('i1','i2')", "instances");
        assertThrows(BadRequestException.class, () -> ParameterValidateHelper.validateFilePath("/u01/../etc", "dest"));
        assertThrows(BadRequestException.class, () -> ParameterValidateHelper.validateXmlFile("pdb.txt", "xml"));
        assertThrows(BadRequestException.class, () -> ParameterValidateHelper.validateMode("every 99999999999 hours", "mode"));
        assertThrows(BadRequestException.class, () -> ParameterValidateHelper.validateRoles("()", "roles"));
        assertThrows(BadRequestException.class, () -> ParameterValidateHelper.validateAdminPwd("a'b", "pwd"));
    }
}
