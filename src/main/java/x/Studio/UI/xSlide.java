package x.Studio.UI;

/**
 * A slide panel; Video only holds it as a field and destroys it.
 */
public class xSlide
{
	public void destroy()
	{
	}
}
