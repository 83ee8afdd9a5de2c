/*
 * Holds distinct non-null objects in the slice _data[_head, _tail) of one array. Membership is
 * tested by a linear scan with equals, so each add costs time linear in the size. Removing the
 * first element advances _head, while most other removals move the last element into the hole, so
 * order is not stable. ensureCapacity grows or compacts the array before appends, and modCount
 * lets the nested iterator detect changes made outside it.
 */
package brivetix.collection;

import brivetix.util.BooleanWrapper;

import java.util.Arrays;
import java.util.ConcurrentModificationException;

public class ObjArraySet<T> implements ObjSet<T> {

  /**
   * Slots outside [_head, _tail) are kept null, so removed objects are not held.
   */
  protected Object _data[];

  protected int _head;

  protected int _tail;

  protected static final int DEFAULT_CAPACITY = 10;

  protected volatile int modCount = 0;

  public final int getModCount() {
    return modCount;
  }

  public ObjArraySet() {
    this(DEFAULT_CAPACITY);
  }

  public ObjArraySet(int initialSize) {
    _data = new Object[initialSize];
  }

  public ObjArraySet(ObjCollection<T> container) {
    this(container.size());
    // Capacity equals the container size, so every distinct item fits without ensureCapacity.
    // Duplicates are skipped, and a null item makes contains throw.
    container.foreach(new ObjWalker<T>() {
      public boolean walk(T item) {
        if (!contains(item)) _data[_tail++] = item;
        return true;
      }
    });
  }

  @SuppressWarnings("unchecked")
  public T get(int i) {
    // i is relative to _head, not a raw array position.
    if (i >= 0 && i < size()) return (T) _data[_head + i];
    throw new ArrayIndexOutOfBoundsException(i);
  }

  public void ensureCapacity(int size) {
    if (size > _data.length) {
      final int s = size();
      // Grows by half plus one, so 10 slots become 16, or to the requested size if that is larger.
      // The live slice moves to index 0.
      int newCapacity = (_data.length * 3 >> 1) + 1;
      if (newCapacity < size) newCapacity = size;
      final Object[] data = new Object[newCapacity];
      System.arraycopy(_data, _head, data, 0, s);
      for (int i = _head; i < _tail; i++)
        _data[i] = null;
      _data = data;
      _tail = s;
      _head = 0;
      modCount++;
    } else {
      final int s = size();
      // Example: with 10 slots, _head 6, _tail 10 and a request for 5, no slot is free after
      // _tail, so the four elements shift to the front and slots 4 to 9 are cleared.
      if ((size - s) > (_data.length - _tail)) {
        // move the elements to the front of the array
        System.arraycopy(_data, _head, _data, 0, s);
        for (int i = s; i < _tail; i++)
          _data[i] = null;
        _tail = s;
        _head = 0;
        modCount++;
      }
    }
  }

  public int size() {
    return _tail - _head;
  }

  public boolean isEmpty() {
    return _head == _tail;
  }

  /**
   * Both the null test and the duplicate test must pass before room is made.
   */
  public boolean add(T item) {
    if (item == null) throw new NullPointerException();
    if (contains(item)) return false;
    ensureCapacity(size() + 1);
    _data[_tail++] = item;
    modCount++;
    return true;
  }

  public boolean containsAll(ObjCollection<T> c) {
    return c.foreach(new ObjWalker<T>() {
      public boolean walk(T item) {
        return contains(item);
      }
    });
  }

  public boolean containsAll(T[] c) {
    for (T t : c) {
      if (!contains(t)) return false;
    }
    return true;
  }

  public boolean addAll(ObjCollection<T> container) {
    final int s = container.size();
    if (s == 0) return false;
    // Room is reserved for every element of the container, even those that turn out to be
    // duplicates.
    ensureCapacity(size() + s);
    final BooleanWrapper modified = new BooleanWrapper(false);
    container.foreach(new ObjWalker<T>() {
      public boolean walk(T item) {
        if (!contains(item)) {
          _data[_tail++] = item;
          modified.set(true);
        }
        return true;
      }
    });
    if (modified.get()) {
      modCount++;
      return true;
    }
    return false;
  }

  public boolean addAll(T[] c) {
    final int s = c.length;
    ensureCapacity(size() + s);
    boolean add = false;
    // Elements of c are taken from the end backwards, and a null element makes contains throw.
    for (int x = c.length - 1; x >= 0; x--) {
      if (!contains(c[x])) {
        _data[_tail++] = c[x];
        add = true;
      }
    }
    if (add) {
      modCount++;
      return true;
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  public boolean retainAll(ObjCollection<T> container) {
    final int s = size();
    // Trims rejected elements off both ends first, which only moves _head or _tail.
    while (_head < _tail && !container.contains((T) _data[_head])) {
      _data[_head++] = null;
    }
    while (_head < _tail && !container.contains((T) _data[_tail - 1])) {
      _data[--_tail] = null;
    }
    // Scans the interior downwards. Every slot above x holds a kept element, so the last element
    // moved into a rejected slot needs no recheck.
    for (int x = _tail - 2; x > _head; x--) {
      if (!container.contains((T) _data[x])) {
        _data[x] = _data[--_tail];
        _data[_tail] = null;
      }
    }
    if (s != size()) {
      modCount++;
      // An emptied set rewinds both indices to 0, so later appends start at the front.
      if (_head == _tail) _tail = _head = 0;
      return true;
    }
    return false;
  }

  /**
   * Elements are matched with equals, so c may be in any order.
   */
  public boolean retainAll(T[] c) {
    final int s = size();
    while (_head < _tail && !Arrays.asList(c).contains(_data[_head])) {
      _data[_head++] = null;
    }
    while (_head < _tail && !Arrays.asList(c).contains(_data[_tail - 1])) {
      _data[--_tail] = null;
    }
    for (int x = _tail - 2; x > _head; x--) {
      if (!Arrays.asList(c).contains(_data[x])) {
        _data[x] = _data[--_tail];
        _data[_tail] = null;
      }
    }
    if (s != size()) {
      modCount++;
      if (_head == _tail) _tail = _head = 0;
      return true;
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  public boolean removeAll(ObjCollection<T> container) {
    final int s = size();
    // Same end trimming and downward interior scan as retainAll, with the test inverted.
    while (_head < _tail && container.contains((T) _data[_head])) {
      _data[_head++] = null;
    }
    while (_head < _tail && container.contains((T) _data[_tail - 1])) {
      _data[--_tail] = null;
    }
    for (int x = _tail - 2; x > _head; x--) {
      if (container.contains((T) _data[x])) {
        _data[x] = _data[--_tail];
        _data[_tail] = null;
      }
    }
    if (s != size()) {
      modCount++;
      if (_head == _tail) _tail = _head = 0;
      return true;
    }
    return false;
  }

  /**
   * As in retainAll, elements are matched with equals.
   */
  public boolean removeAll(T[] c) {
    final int s = size();
    while (_head < _tail && Arrays.asList(c).contains(_data[_head])) {
      _data[_head++] = null;
    }
    while (_head < _tail && Arrays.asList(c).contains(_data[_tail - 1])) {
      _data[--_tail] = null;
    }
    for (int x = _tail - 2; x > _head; x--) {
      if (Arrays.asList(c).contains(_data[x])) {
        _data[x] = _data[--_tail];
        _data[_tail] = null;
      }
    }
    if (s != size()) {
      modCount++;
      if (_head == _tail) _tail = _head = 0;
      return true;
    }
    return false;
  }

  public void clear() {
    modCount++;
    Arrays.fill(_data, _head, _tail, null);
    _head = _tail = 0;
  }

  public boolean remove(T obj) {
    if (null == obj) throw new NullPointerException();
    // A hit at the front advances _head, and a hit in the last slot is dropped. Otherwise the last
    // element fills the hole, with _tail already decremented by the else-if test.
    for (int x = _head; x < _tail; x++) {
      if (_data[x].equals(obj)) {
        if (x == _head) _data[_head++] = null;
        else if (x == --_tail) _data[x] = null;
        else {
          _data[x] = _data[_tail];
          _data[_tail] = null;
        }
        if (_head == _tail) _tail = _head = 0;
        modCount++;
        return true;
      }
    }
    return false;
  }

  public Object[] toArray() {
    final int s = size();
    final Object[] r = new Object[s];
    System.arraycopy(_data, _head, r, 0, s);
    return r;
  }

  /**
   * Copies at most n.length elements and returns n itself; no larger array is made for a bigger
   * set.
   */
  public T[] toArray(T[] n) {
    final int s = Math.min(size(), n.length);
    System.arraycopy(_data, _head, n, 0, s);
    return n;
  }

  public boolean contains(T obj) {
    if (obj == null) throw new NullPointerException();
    for (int x = _head; x < _tail; x++) {
      // Identity is tested first, then equals is called on the stored element.
      if (_data[x] == obj || _data[x].equals(obj)) return true;
    }
    return false;
  }

  public boolean foreach(ObjWalker<T> walker) {
    for (int x = _head; x < _tail; x++) {
      if (!walker.walk((T) _data[x])) {
        return false;
      }
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  public T removeAt(int index) {
    // Unlike remove, an interior index shifts later elements left and keeps their order. With
    // _head 0, _tail 5 and index 2, _tail drops to 4, elements 3 and 4 move to 2 and 3, and slot 4
    // is cleared.
    if (index >= 0 && index < size()) {
      final Object deleted = _data[_head + index];
      if (index == 0) {
        _data[_head++] = null;
      } else if (index + _head == --_tail) {
        _data[_tail] = null;
      } else {
        System.arraycopy(_data, _head + index + 1, _data, _head + index, _tail - _head - index);
        _data[_tail] = null;
      }
      if (_head == _tail) _tail = _head = 0;
      modCount++;
      return (T) deleted;
    }
    throw new ArrayIndexOutOfBoundsException(index);
  }

  public ObjIterator<T> iterator() {
    return new InternalIterator();
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int x = 0; x < size(); x++) {
      sb.append(get(x).toString()).append("\n");
    }
    return sb.toString();
  }

  /**
   * Visits array positions from _head upward. The modCount snapshot is checked by next, remove and
   * value.
   */
  protected class InternalIterator implements ObjIterator<T> {

    protected boolean _found;

    protected int _pos;

    protected int modCount;

    protected InternalIterator() {
      _pos = _head - 1;
      modCount = ObjArraySet.this.modCount;
    }

    public boolean next() {
      _found = false;
      if (ObjArraySet.this.modCount != modCount) throw new ConcurrentModificationException();
      if (_pos < _tail - 1) {
        _pos++;
        _found = true;
        return true;
      }
      _pos = _tail;
      return false;
    }

    public void remove() {
      if (!_found) throw new IllegalStateException();
      assert (_pos < _tail); // just to be sure about pos validity.
      if (ObjArraySet.this.modCount != modCount) throw new ConcurrentModificationException();
      _found = false;
      // Removing at the front only advances _head, so the next call lands on the new head.
      if (_pos == _head) {
        _data[_head++] = null;
      } else {
        // An interior slot takes the last, still unvisited element, and _pos steps back so next
        // visits it. Removing the last element leaves _pos equal to _tail, which ends the walk.
        if (_pos != --_tail) {
          _data[_pos--] = _data[_tail]; // swap in the last element
        }
        _data[_tail] = null;
      }
      if (_head == _tail) _pos = _head = _tail = 0;
      modCount = ++ObjArraySet.this.modCount;
    }

    @SuppressWarnings("unchecked")
    public T value() {
      if (!_found) throw new IllegalStateException();
      assert (_pos < _tail); // just to be sure about pos validity.
      if (ObjArraySet.this.modCount != modCount) throw new ConcurrentModificationException();
      return (T) _data[_pos];
    }
  }

}
