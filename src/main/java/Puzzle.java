/**
 * Holds a title, four strings in values in argument order, and the integers price, tier and
 * amount, all set by the constructor.
 */
public class Puzzle {
	public String title;
	public String[] values = new String[4];

	public int price;
	public int tier;
	public int amount;

	public Puzzle(String title, String v0, String v1, String v2, String v3, int price, int tier, int amount) {
		this.title = title;
		values[0] = v0;
		values[1] = v1;
		values[2] = v2;
		values[3] = v3;
		this.price = price;
		this.tier = tier;
		this.amount = amount;
	}
}
