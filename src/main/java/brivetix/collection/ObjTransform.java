/*
 * Callback that maps one value of type T to a result of type R.
 */
package brivetix.collection;

public interface ObjTransform<T, R>
{
    public R execute(T t);
}
