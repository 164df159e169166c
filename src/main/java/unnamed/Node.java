/*
 * Singly linked list cell pairing an integer index with an Actor.
 */
package unnamed;

public final class Node
{
  public int index;
  public Actor animation;
  public Node next;
}
