/*
 * Holds one condition, chosen by an integer type code set at construction. handle fills the
 * condition's operands from a ByteReader, and getId later tests them against mission flags from
 * MissionManager or against inventory and gold in GameData.player. handle must run before
 * getId, or the fields keep their defaults, such as slot 0. Both switches use the same type codes,
 * so a new type needs a case in each.
 */
package unnamed;

public final class RequirementCheck implements unnamed.Tickable {

    public RequirementCheck(final int type) {
        this.type = type;
    }

    // Reads the parameters used by this check's type.
    public final void handle(final ByteReader input) {
        // Each case reads only the bytes its type needs, so the reader stops at the next record;
        // type 2 and unknown types read nothing.
        switch (type) {
            case 0: {
                this.value = input.readInt();
                break;
            }
            case 1: {
                this.text = input.readString();
                return;
            }
            case 3: {
                this.slot = input.readShort();
                return;
            }
            case 4: {
                this.slot = input.readShort();
                return;
            }
            case 5: {
                this.slot = input.readShort();
                return;
            }
            case 6: {
                this.itemId = input.readShort();
                ByteReader reader = input;
                // The count is one byte and is compared in getId with the result of
                // getItemQty for itemId.
                this.minCount = input.readByte();
                return;
            }
            case 7: {
                this.minGold = input.readInt();
                return;
            }
            case 8: {
                this.slot = input.readShort();
                return;
            }
            default:
                break;
        }
    }

    // Returns 1 when the requirement is met and 0 otherwise; type 0 and 1 return a value.
    public final int getId() {
        int ret;
        switch (type) {
            case 0: {
                ret = this.value;
                break;
            }

            case 1: {
                ret = GameData.getValue(this.text);
                break;
            }

            // Types 3 to 5 read the mission's flags: 3 needs showing, 4 needs showing and started,
            // and 5 needs started but not showing.
            case 3: {
                ret = MissionManager.getInstance().getMission(this.slot).showing ? 1: 0;
                break;
            }

            case 4: {
                Task mission = MissionManager.getInstance().getMission(this.slot);
                ret = mission.showing && mission.started ?
                        1: 0;
                break;
            }

            case 5: {
                Task mission = MissionManager.getInstance().getMission(this.slot);
                ret = !mission.showing && mission.started ?
                        1: 0;
                break;
            }

            case 6: {
                // Equality passes, so minCount 3 with a cell result of 3 gives 1.
                ret = GameData.player.getItemQty(this.itemId) >= this.minCount ? 1: 0;
                break;
            }

            case 7: {
                ret = GameData.player.money >= this.minGold ? 1: 0;
                break;
            }

            case 8: {
                ret = MissionManager.getInstance().getMission(this.slot).built ? 1: 0;
                break;
            }

            // Type 2 and unknown types always give 0.
            default: {
                ret = 0;
                break;
            }
        }

        return ret;
    }

    /**
     * Selects the case in both switches and is never reassigned.
     */
    private int type;
    private int value;
    private String text;
    private short itemId;
    private int minCount;
    private int minGold;
    private short slot = 0;
}
