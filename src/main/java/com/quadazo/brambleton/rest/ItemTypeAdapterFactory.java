/*
 * Gson factory that wraps each type's normal adapter so that a reply with a false success flag
 * becomes an error. Reading first parses the whole value into a JsonElement tree, checks the flag,
 * then hands the tree to the delegate; writing goes straight to the delegate. A false flag with a
 * message throws an IOException holding that message, which ApiCallback.onFailure shows verbatim
 * when it receives it.
 */
package com.quadazo.brambleton.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A Factory class for parsing json response and handling
 * error messages by evaluating response
 */

public class ItemTypeAdapterFactory implements TypeAdapterFactory {

    /**
     * getDelegateAdapter skips this factory when finding the inner adapter, so the wrapper never
     * wraps itself.
     */
    @Override
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
        /*Check if json returned by server contains a success flag*/
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        // nullSafe turns a JSON null into a null result without calling read, and writes null
        // values as JSON null.
        return new TypeAdapter<T>() {

            @Override
            public void write(JsonWriter out, T value) throws IOException {

                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {

                JsonElement jsonElement = elementAdapter.read(in);
                if (jsonElement.isJsonObject()) {

                    JsonObject responseJsonObject = jsonElement.getAsJsonObject();
                    if (responseJsonObject.has("success")) {

                        boolean status = responseJsonObject.get("success").getAsBoolean();
                        if (status) {

                            return delegate.fromJsonTree(responseJsonObject);
                        } else {

                            // A false flag without a message is not treated as an error: it falls
                            // through and is parsed like any other object.
                            if (responseJsonObject.has("message")) {

                                String msg = responseJsonObject.get("message").getAsString();
                                throw new IOException(msg);
                            }
                        }
                    }
                }

                return delegate.fromJsonTree(jsonElement);
            }
        }.nullSafe();
    }
}
