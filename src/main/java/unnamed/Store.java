/*
 * Declares a container with keyed and positional access, removal, size and two flags.
 */
package unnamed;

public interface Store {
   void put(Object key, Object value);

   Object get(Object key);

   void setAt(int index, Object value);

   Object getAt(int index);

   Object remove(Object key);

   int size();

   void setFlags(boolean flag0, boolean flag1);
}
