// Stand-in for Strava's client library: one HTTP call to Strava, run by execute() on the caller's
// thread; a failed call throws StravaAPIException.
package com.sweetzpot.stravazpot.common.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StravaAPIRequest<T> {

    public interface Reader<T> {
        T read(JsonObject json);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Request request;
    private final Reader<T> reader;

    public StravaAPIRequest(Request request, Reader<T> reader) {
        this.request = request;
        this.reader = reader;
    }

    public T execute() {
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // Every unsuccessful status, 401 included, becomes a plain StravaAPIException
                // here, whereas StravaZpot throws StravaUnauthorizedException for a rejected
                // token.
                throw new StravaAPIException("Strava answered " + response.code(), null);
            }
            String body = response.body().string();
            return reader.read(body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject());
        } catch (java.io.IOException e) {
            throw new StravaAPIException("Strava could not be reached", e);
        }
    }

    public static class StravaAPIException extends RuntimeException {
        public StravaAPIException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
