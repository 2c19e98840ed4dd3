/*
 * Starts the MIDlet, records each distinct state it passes through until state 12 is in phase 1,
 * then moves the menu cursor with arrow keys and checks the label each press leads to.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Jobs 1 and 2: the splash worlds, then the main menu and its cursor. */
public class StartTest extends PhoneTest
{
	@Test
	public void splashWorldsLeadToTheMainMenuWhoseLabelNamesTheSelectedItem() throws Exception
	{
		phone = Phone.start();
		List<Integer> states = new ArrayList<>();
		phone.waitFor(() -> {
			// Nothing is recorded until the screen has a current scene, so states from before the
			// first scene stay out of the list.
			if (Phone.get(phone.screen(), "currentScene") == null)
				return false;
			// The != unboxes the stored Integer, so a state is added only when its value differs
			// from the last one recorded.
			if (states.isEmpty() || states.get(states.size() - 1) != phone.state())
				states.add(phone.state());
			return phone.state() == 12 && phone.phase() == 1;
		});
		assertEquals(List.of(38, 39, 0, 12), states);

		expectLabel("Play");
		phone.press(Phone.LEFT);
		expectLabel("High scores");
		phone.press(Phone.DOWN);
		expectLabel("Help");
		phone.press(Phone.RIGHT);
		expectLabel("About");
		phone.press(Phone.RIGHT);
		expectLabel("Exit");
		phone.press(Phone.UP);
		expectLabel("Sound");
	}

	private void expectLabel(String label) throws Exception
	{
		phone.waitFor(() -> label.equals(phone.label()), 2000);
	}
}
