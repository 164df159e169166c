/*
 * Callback that computes an int result from a Scene2 and an int.
 */
package unnamed;

public abstract interface Evaluator
{
  public abstract int evaluate(Scene2 paramScene2, int paramInt);
}
