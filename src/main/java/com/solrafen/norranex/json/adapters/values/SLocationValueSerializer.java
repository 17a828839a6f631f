/*
 * Writes a location value as an object with address, longitude, latitude and mapImage, all as
 * strings. The map image path is written only when the Config's LocationInput for this value asks
 * for it and a path exists; otherwise mapImage is an empty string, so the key is always present.
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.values.SLocationValue;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 *  Writes address, coordinates and map image url (empty if not included).
 * <pre>
 * <p/>
 * {"address":"address","longitude":"lng","latitude":"lat","mapImage":"url to map image"}
 * </pre>
 *
 */
public class SLocationValueSerializer extends SValueSerializerBase<SLocationValue> {

    public SLocationValueSerializer(Config config) {
        super(config);
    }

    @Override
    protected void writeValue(JsonWriter out, SLocationValue value) throws IOException {
        // Coordinates go through String.valueOf, so a longitude of 12.5 is written as the string
        // "12.5", not a number; a null description becomes "".
        JsonWriter jsonWriter = out.beginObject()
                .name("address").value(value.getDescription() != null ? value.getDescription() : "")
                .name("longitude").value(String.valueOf(value.getLongitude()))
                .name("latitude").value(String.valueOf(value.getLatitude()));
        writeMapImageIfNeeded(jsonWriter, value);
        jsonWriter.endObject();
    }

    private void writeMapImageIfNeeded(JsonWriter out, SLocationValue value) throws IOException {
        // The cast assumes the control registered under this id is a LocationInput.
        LocationInput locationInput = (LocationInput) config.getControlById(value.getControlId());
        String mapUrl = "";
        // All three conditions are needed; for example a control with includeMapImage set but a
        // blank path still yields "".
        if (locationInput != null && locationInput.isIncludeMapImage() && StringUtils.isNotBlank(value.getPath())) {
            mapUrl = value.getPath();
        }
        out.name("mapImage").value(mapUrl);
    }
}
