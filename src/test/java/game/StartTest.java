package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startReachesMainMenu() throws Exception {
		Phone.toMainMenu();
		assertEquals(3, GameCanvas.mode);
	}
}
