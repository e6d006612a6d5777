/**
 * An enemy; calcGroupPower sums the attackPower of a group.
 */
public class Monster extends Combatant {

   public int attackPower;
}
