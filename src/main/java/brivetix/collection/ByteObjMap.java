/*
 * Contract for maps from primitive byte keys to object values: lookups, updates, copies of keys
 * and values, iteration through ByteObjIterator and callback walking with ByteObjWalker.
 */
package brivetix.collection;

public interface ByteObjMap<V>   { 
	public abstract int size();  
	public abstract boolean isEmpty();  
	public abstract boolean containsKey( byte key );  
	public abstract boolean containsValue( V value ); 
	public abstract V get( byte key );  
	public abstract V put( byte key, V value );  
	public abstract V putIfAbsent( byte key, V value );  
	public abstract V remove( byte key );  
	public abstract void putAll( ByteObjMap<V> m );  
	public abstract void clear();  
	public abstract ByteList cloneKeys();  
	public abstract ObjList<V> cloneValues();  
	public abstract ByteObjIterator<V> iterator();  
	public abstract boolean foreach( ByteObjWalker<V> walker );   
}
