import org.junit.After;

/** A test that runs the MIDlet on a phone, ended after each test. */
public abstract class PhoneTest
{
	protected Phone phone;

	@After
	public void stopPhone() throws Exception
	{
		// A test that fails before it starts a phone leaves this field null.
		if (phone != null)
			phone.stop();
	}
}
