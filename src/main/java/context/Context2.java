/*
 * An empty generic interface with type parameter T and no members.
 */
package context;

public interface Context2<T> {
}
