/*
 * Reads each NAME.spec resource into a HeaderSpecification and keeps the results in a map keyed by
 * NAME, in the order added; callers add files first, then read the map.
 */
package org.galvirio.ccs.utilities.image;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads FITS header spec files, the classpath resources NAME.spec, and keeps them by name.
 */
public class FitsHeadersSpecificationsBuilder {

    private final Map<String, HeaderSpecification> specifications = new LinkedHashMap<>();

    public void addSpecFile(String name) {
        // The leading "/" makes the path absolute from the classpath root rather than relative to
        // this class's package.
        InputStream in = FitsHeadersSpecificationsBuilder.class.getResourceAsStream("/" + name + ".spec");
        if (in == null) {
            throw new IllegalArgumentException("No spec file named " + name);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            // Adding a name again replaces its earlier spec; a parse error propagates and stores
            // nothing, and try-with-resources closes the reader either way.
            specifications.put(name, new HeaderSpecification(name, reader));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Map<String, HeaderSpecification> getHeaderSpecifications() {
        // The map itself is returned, so a caller's changes alter this builder's specs.
        return specifications;
    }
}
