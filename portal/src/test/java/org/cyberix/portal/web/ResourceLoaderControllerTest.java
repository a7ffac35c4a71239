/*
 * Checks what the portal serves besides its pages: the generated style sheet with Last-Modified
 * caching, shared resources with byte ranges, 404 and 400 answers for missing or malformed paths,
 * a fallback for an out-of-range page index, the country list with ETag caching, and metrics text.
 * Each request is a plain GET with no access point headers, made through the get helper at the end
 * or through http.exchange when bytes are needed.
 */
package org.cyberix.portal.web;

import static org.assertj.core.api.Assertions.assertThat;

import org.cyberix.portal.PortalTest;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.Resource;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.database.PortalDatabase;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * What a browser downloads besides the pages: the portal's resources, the generated style sheet,
 * the country list; and the metrics a monitoring system reads.
 */
class ResourceLoaderControllerTest extends PortalTest {

    @Autowired
    private PortalDatabase database;

    @Test
    void generatedStyleIsNotSentAgainWhileUnchanged() {
        ResponseEntity<String> style = get("/download/private/default/en/generated-style", new HttpHeaders());
        assertThat(style.getHeaders().getContentType().toString()).startsWith("text/css");
        assertThat(style.getBody()).contains("background-color");

        HttpHeaders cached = new HttpHeaders();
        // Sending back the Last-Modified value as If-Modified-Since gets 304 while the style sheet
        // is unchanged.
        cached.setIfModifiedSince(style.getHeaders().getLastModified());
        assertThat(get("/download/private/default/en/generated-style", cached).getStatusCode())
                .isEqualTo(HttpStatus.NOT_MODIFIED);
    }

    @Test
    void sharedResourceIsSentInRanges() {
        int portalId = database.getPortals().findByName("default").getId();
        // The id of the logo comes from the default portal's Russian top banner link, and its
        // stored size is what the range answers are checked against.
        int id = database.getResourceLinks().get(new LinkKey(portalId, LinkName.TOP_BANNER, PortalLanguage.RUSSIAN))
                .get(0).getResourceId();
        Resource logo = database.getResources().get(id);

        HttpHeaders range = new HttpHeaders();
        // Range ends are inclusive, so 0-9 asks for 10 bytes. The answer is 206 with Content-Range
        // "bytes 0-9/" plus the full size.
        range.set(HttpHeaders.RANGE, "bytes=0-9");
        ResponseEntity<byte[]> part = http.exchange(url("/download/shared/" + id), HttpMethod.GET, new HttpEntity<>(range), byte[].class);
        assertThat(part.getStatusCode()).isEqualTo(HttpStatus.PARTIAL_CONTENT);
        assertThat(part.getHeaders().getFirst(HttpHeaders.CONTENT_RANGE)).isEqualTo("bytes 0-9/" + logo.getSize());
        assertThat(part.getBody()).hasSize(10);

        // Two ranges give a multipart body. Splitting on the separator gives three pieces: what
        // precedes the first separator, then the two parts, the last ending with the closing
        // boundary.
        range.set(HttpHeaders.RANGE, "bytes=0-9,20-29");
        String parts = http.exchange(url("/download/shared/" + id), HttpMethod.GET, new HttpEntity<>(range), String.class).getBody();
        assertThat(parts.split("\r\n--MULTIPART_BOUNDARY\r\n")).hasSize(3);
        assertThat(parts).endsWith("\r\n--MULTIPART_BOUNDARY--\r\n");
        // The same resource fetched by portal, language and name comes whole, with its full
        // length.
        assertThat(get("/download/shared/default/ru/logo", new HttpHeaders()).getHeaders().getContentLength())
                .isEqualTo(logo.getSize());
    }

    @Test
    void missingResourceIsNotFound() {
        // Unknown ids and unknown portals give 404, while an unknown language code gives 400.
        assertThat(get("/download/private/999999", new HttpHeaders()).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(get("/download/shared/999999", new HttpHeaders()).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(get("/download/shared/no-such-portal/ru/logo", new HttpHeaders()).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(get("/download/private/default/xx/help", new HttpHeaders()).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void indexOutsideTheStoredPagesGivesTheDefaultPage() {
        // A page index outside the stored pages still answers 200 with HTML, not an error.
        ResponseEntity<String> page = get("/download/private/default/en/agreement?index=-1", new HttpHeaders());
        assertThat(page.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(page.getHeaders().getContentType().toString()).startsWith("text/html");
    }

    @Test
    void countryListInTheLanguageAsked() {
        ResponseEntity<String> list = get("/country-list?lang=ru", new HttpHeaders());
        // Entries are keyed by a country name and its calling code, and the title follows the
        // language asked for.
        assertThat(new JSONObject(list.getBody()).getJSONObject("russia/7").getString("title")).isEqualTo("Россия");

        HttpHeaders cached = new HttpHeaders();
        // Any If-None-Match value gets 304 here, even one the server never sent.
        cached.setIfNoneMatch("\"any\"");
        assertThat(get("/country-list?lang=ru", cached).getStatusCode()).isEqualTo(HttpStatus.NOT_MODIFIED);
    }

    @Test
    void metricsAreInPrometheusText() {
        ResponseEntity<String> metrics = get("/api/metrics", new HttpHeaders());
        assertThat(metrics.getHeaders().getContentType().toString()).startsWith("text/plain");
        // The Prometheus text format marks each metric with "# TYPE " lines.
        assertThat(metrics.getBody()).contains("# TYPE ");
    }

    /**
     * A GET with exactly the given headers, whose body is read as text.
     */
    private ResponseEntity<String> get(String path, HttpHeaders headers) {
        return http.exchange(url(path), HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }
}
