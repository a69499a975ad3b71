-- A container database: the sample schema HR, and V$DATABASE.CDB = 'YES'.
RUNSCRIPT FROM 'classpath:/oracle/dbtools/stubs/database/sample.sql';
UPDATE DBAPI_DICT.V_DATABASE SET CDB = 'YES';
