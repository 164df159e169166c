/*
 * Unchecked exception carrying an arbitrary value; its message is that value's toString, or nil
 * for null.
 */
package unnamed;

public final class ValueException extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  public Object value;

  public ValueException(Object value)
  {
    this.value = value;
  }

  public final String getMessage() {
    if (this.value == null) {
      return "nil";
    }
    return this.value.toString();
  }
}
