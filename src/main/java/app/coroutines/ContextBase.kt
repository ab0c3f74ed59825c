/*
 * Declares a context searched by typed key whose elements are themselves contexts.
 */
package app.coroutines

interface ContextBase {
    public operator fun <E : ContextElement> get(key: ContextKey<E>): E?

    public interface ContextKey<E : ContextElement>
    public interface ContextElement : ContextBase
}
