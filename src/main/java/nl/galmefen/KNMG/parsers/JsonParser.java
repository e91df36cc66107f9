package nl.galmefen.KNMG.parsers;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import nl.galmefen.KNMG.utils.App;
import nl.galmefen.KNMG.utils.AppKeys;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Reads the back-end's JSON into the models, with the ObjectMapper that App keeps.
 */
public class JsonParser {

    private ObjectMapper mapper;

    public JsonParser(Context context) {
        mapper = (ObjectMapper) ((App) context.getApplicationContext()).getValue(AppKeys.OBJECT_MAPPER);
    }

    /**
     * @return the parsed object, or null when the stream can't be parsed.
     */
    public <T> T parse(InputStream in, TypeReference<T> type) {
        try {
            return mapper.readValue(in, type);
        } catch (IOException e) {
            Log.e("JsonParser", "Could not parse the response", e);
            return null;
        }
    }
}
