/*
 * Minimal cursor: next advances and reports whether an entry exists, and remove deletes it.
 */
package brivetix.collection;

public interface Iterator 
{
    boolean next();
    void remove();
}
