package org.cyberix.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-ins for the maker's client libraries (module stubs): finds the data files and
 * outboxes the stand-ins work on. Each one is named by a system property; without it the copy
 * shipped on the classpath (or the given default path) is used. It also looks up the entries of
 * the data's JSON arrays.
 */
public final class DataFiles {

    private DataFiles() {
    }

    /**
     * Reads the JSON data file named by the system property, or the classpath resource when the
     * property is not set.
     */
    public static JSONObject load(String property, String classpathResource) {
        String path = System.getProperty(property);
        try {
            if (path != null && !path.isBlank()) {
                return new JSONObject(Files.readString(Paths.get(path), StandardCharsets.UTF_8));
            }
            try (InputStream in = DataFiles.class.getClassLoader().getResourceAsStream(classpathResource)) {
                if (in == null) {
                    throw new IOException("Stand-in data file not found on the classpath: " + classpathResource);
                }
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read stand-in data (" + property + ")", e);
        }
    }

    /**
     * The path named by the system property, or the default path.
     */
    public static Path path(String property, Path defaultPath) {
        String path = System.getProperty(property);
        return path != null && !path.isBlank() ? Paths.get(path) : defaultPath;
    }

    /** The entries of a JSON array of objects, in order. */
    public static Stream<JSONObject> objects(JSONArray array) {
        return StreamSupport.stream(array.spliterator(), false).map(JSONObject.class::cast);
    }

    /** The first entry of a JSON array of objects that the test takes, or null. */
    public static JSONObject find(JSONArray array, Predicate<JSONObject> test) {
        return objects(array).filter(test).findFirst().orElse(null);
    }
}
