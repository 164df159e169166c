/*
 * Evaluates a comparison tree read from a byte stream and reports the result through getId as 1
 * for true or 0 for false. handle reads the left operand, then a short operator code, then the
 * right operand. Each operand is either a nested ComparisonCondition (node type 2) or a
 * RequirementCheck, so conditions can nest to any depth. getId evaluates both operands' getId
 * values and combines them with the operator.
 */
package unnamed;

public final class ComparisonCondition implements Tickable {
   private Tickable left;
   private Tickable right;
   private int opType;

   public final void handle(ByteReader input) {
      this.left = readOperand(input);
      // The operator must be read between the two operands because the stream stores them in that
      // order.
      this.opType = input.readShort();
      this.right = readOperand(input);
   }

   public final int getId() {
      // Codes 0 to 5 are ==, !=, <, <=, > and >=. Code 6 is a logical and, and code 7 a logical
      // or, where any positive value counts as true. Any unknown code yields 0. Example: with left
      // 3 and right 0, code 7 gives 1 and code 6 gives 0.
      switch(this.opType) {
         case 0:
            return this.left.getId() == this.right.getId() ? 1 : 0;
         case 1:
            return this.left.getId() != this.right.getId() ? 1 : 0;
         case 2:
            return this.left.getId() < this.right.getId() ? 1 : 0;
         case 3:
            return this.left.getId() <= this.right.getId() ? 1 : 0;
         case 4:
            return this.left.getId() > this.right.getId() ? 1 : 0;
         case 5:
            return this.left.getId() >= this.right.getId() ? 1 : 0;
         case 6:
            return this.left.getId() > 0 && this.right.getId() > 0 ? 1 : 0;
         case 7:
            return this.left.getId() > 0 || this.right.getId() > 0 ? 1 : 0;
         default:
            return 0;
      }
   }

   private static Tickable readOperand(ByteReader input) {
      short nodeType = input.readShort();
      Object operand;
      // Node type 2 nests another comparison. Every other type becomes a RequirementCheck built
      // from that type, which then reads its own data.
      if (nodeType == 2) {
         operand = new ComparisonCondition();
      } else {
         operand = new RequirementCheck(nodeType);
      }

      ((Tickable)operand).handle(input);
      return (Tickable)operand;
   }

   private int isEqual() {
      return this.left.getId() == this.right.getId() ? 1 : 0;
   }

   private int isNotEqual() {
      return this.left.getId() != this.right.getId() ? 1 : 0;
   }

   private int isLess() {
      return this.left.getId() < this.right.getId() ? 1 : 0;
   }

   private int isLessOrEqual() {
      return this.left.getId() <= this.right.getId() ? 1 : 0;
   }

   private int isGreater() {
      return this.left.getId() > this.right.getId() ? 1 : 0;
   }

   private int isGreaterOrEqual() {
      return this.left.getId() >= this.right.getId() ? 1 : 0;
   }

   private int bothPositive() {
      return this.left.getId() > 0 && this.right.getId() > 0 ? 1 : 0;
   }

   private int eitherPositive() {
      return this.left.getId() > 0 || this.right.getId() > 0 ? 1 : 0;
   }
}
