/*
 * Lets a stream end in collect(new JSONCollector()) and yield a JSONArray of its elements. Each
 * element is put into an array made by the supplier, and with a parallel stream the combiner joins
 * the partial arrays.
 */
package org.cyberix.portal.admin.tools.collectors;

import java.util.Collections;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import org.json.JSONArray;

/**
 * Collects the elements of a stream into a {@link JSONArray}, in stream order.
 */
public class JSONCollector implements Collector<Object, JSONArray, JSONArray> {

    @Override
    public Supplier<JSONArray> supplier() {
        return JSONArray::new;
    }

    @Override
    public BiConsumer<JSONArray, Object> accumulator() {
        return JSONArray::put;
    }

    @Override
    public BinaryOperator<JSONArray> combiner() {
        // The right array's elements are appended after the left's, so a parallel stream keeps its
        // encounter order.
        return (left, right) -> {
            right.forEach(left::put);
            return left;
        };
    }

    @Override
    public Function<JSONArray, JSONArray> finisher() {
        return Function.identity();
    }

    @Override
    public Set<Characteristics> characteristics() {
        return Collections.singleton(Characteristics.IDENTITY_FINISH);
    }
}
