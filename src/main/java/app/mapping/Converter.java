/*
 * Declares a single-method contract that maps a T source to a V, given a context of any type
 * argument.
 */
package app.mapping;

import context.Context2;

public interface Converter<T, V> {
    V convert(T source, Context2<?> context);
}
