/**
 * A script variable, declared by the script command 7.
 */
public class Stat
{
	public String name;

	public int value;
}
