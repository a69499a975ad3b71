/*
 * Reads and writes the AI configuration as JSON in one fixed file and caches two views of it in
 * static fields: the typed AIConfigFile and a flat map keyed by dotted property paths. Both load
 * methods refresh both views together. They reuse the cached views while the file's last-modified
 * time matches the one recorded at the last read or write, so a change made to the file elsewhere
 * is picked up on the next call. The section helpers load, replace one section and save.
 */
package oracle.dbtools.rag.core.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.github.wnameless.json.flattener.FlattenMode;
import com.github.wnameless.json.flattener.JsonFlattener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.core.io.file.HomeFolder;
import oracle.dbtools.rag.exceptions.AIConfigPersistenceException;
import oracle.dbtools.rag.utils.UtilMessages;

public class ModelsConfigManager{
    public static final String CONFIG_FILE_NAME = "ai_config.json";
    public static final Path CONFIG_FILE_PATH =
        HomeFolder.builder().build().sqlclPath().resolve(CONFIG_FILE_NAME);
        /**
         * INDENT_OUTPUT makes saved files pretty-printed.
         */
        private static final ObjectMapper mapper=new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    protected static AIConfigFile cachedConfig;
    /**
     * Flattened form of the JSON. For example, {"chatModel":{"modelName":"m"}} becomes the key
     * "chatModel.modelName" with value "m". Arrays of primitives stay as list values rather than
     * being split into indexed keys.
     */
    protected static Map<String, Object> configMap;
    private static Long configLastModifiedMs;
    /**
     * Set while the file is absent. Together with a null configLastModifiedMs, it makes the cache
     * checks fail, so a file created later is read on the next load.
     */
    private static boolean configMissing;
    
    
    public static synchronized Map<String, Object> loadConfigAsMap() 
        throws AIConfigPersistenceException
    {
        try {
            // A missing file is not an error. Both views are reset to empty and the empty map is
            // returned.
            if (Files.notExists(CONFIG_FILE_PATH)) {
                configMap = new LinkedHashMap<String, Object>();
                cachedConfig = AIConfigFile.builder().build();
                configLastModifiedMs = null;
                configMissing = true;
                return configMap;
            }
            long currentLastModifiedMs = Files.getLastModifiedTime(CONFIG_FILE_PATH).toMillis();
            // The map is reused only when it is non-empty, so a file that flattens to no keys,
            // such as "{}", is reread on every call.
            if (configMap != null && !configMap.isEmpty() && !configMissing &&
                configLastModifiedMs != null && configLastModifiedMs.longValue() == currentLastModifiedMs)
            {
                return configMap;
            }
            String json = Files.readString(CONFIG_FILE_PATH, StandardCharsets.UTF_8);
            cachedConfig = mapper.readValue(json, AIConfigFile.class);
            configMap = new JsonFlattener(json).withFlattenMode(FlattenMode.KEEP_PRIMITIVE_ARRAYS).flattenAsMap();
            configLastModifiedMs = currentLastModifiedMs;
            configMissing = false;
            return configMap;
        }catch (Exception e) {
            throw new AIConfigPersistenceException(UtilMessages.get("FAILED_TO_LOAD_AI_CONFIG_AS_MAP"), e);
        }
    }
    public static synchronized AIConfigFile loadConfig()
        throws AIConfigPersistenceException {
        try {
            if (Files.notExists(CONFIG_FILE_PATH)) {
                cachedConfig = AIConfigFile.builder().build();
                configMap=new LinkedHashMap<String, Object>();
                configLastModifiedMs = null;
                configMissing = true;
                return cachedConfig;
            }
            long currentLastModifiedMs = Files.getLastModifiedTime(CONFIG_FILE_PATH).toMillis();
            if (cachedConfig != null && !configMissing && configLastModifiedMs != null &&
                configLastModifiedMs.longValue() == currentLastModifiedMs) {
                return cachedConfig;
            }
            String json = Files.readString(CONFIG_FILE_PATH, StandardCharsets.UTF_8);
            cachedConfig = mapper.readValue(json, AIConfigFile.class);
            configMap = new JsonFlattener(json).withFlattenMode(FlattenMode.KEEP_PRIMITIVE_ARRAYS).flattenAsMap();
            configLastModifiedMs = currentLastModifiedMs;
            configMissing = false;
            return cachedConfig;
        } catch (Exception e) {
            throw new AIConfigPersistenceException(UtilMessages.get("FAILED_TO_LOAD_AI_CONFIG"), e);
        }
    }
    
    public static synchronized void saveConfig(AIConfigFile config)
        throws AIConfigPersistenceException {
        try {
            String json = mapper.writeValueAsString(config);
            Files.writeString(CONFIG_FILE_PATH, json, StandardCharsets.UTF_8);
            cachedConfig = config;
            configMap = new JsonFlattener(json).withFlattenMode(FlattenMode.KEEP_PRIMITIVE_ARRAYS).flattenAsMap();
            // Recording the time after the write lets the next load reuse the in-memory views
            // instead of rereading what was just written.
            configLastModifiedMs = Files.getLastModifiedTime(CONFIG_FILE_PATH).toMillis();
            configMissing = false;
        }catch (Exception e) {
            throw new AIConfigPersistenceException(UtilMessages.get("FAILED_TO_SAVE_AI_CONFIG"), e);
        }
    }
    
    public static void saveChatModelConfig(ChatModelConfig chatModel) throws AIConfigPersistenceException {
        // The stored embedding section is carried over unchanged, and only the chat section is
        // replaced.
        AIConfigFile config = loadConfig();
        config = config.toBuilder().chatModel(chatModel).build();
        saveConfig(config);
    }

    public static void saveEmbeddingModelConfig(EmbeddingModelConfig embeddingModel) throws AIConfigPersistenceException {
        AIConfigFile config = loadConfig();
        config = config.toBuilder().embeddingModel(embeddingModel).build();
        saveConfig(config);
    }

    public static AIConfigFile getCachedConfig() {
        return cachedConfig;
    }

    public static Map<String, Object> getConfigMap() {
        return configMap;
    }
}
