// The game's strings, sized for a 128-pixel-wide screen in the small font

public class GameText {

	// title screen
	static final String title = "Toro";
	/**
	 * The title lines are kept short so that each fits the 128-pixel width in the small font.
	 */
	static final String info1 = "Dodge the bulls";
	static final String info2 = "and collect the";
	static final String info3 = "points.";
	static final String info4 = "Press a key";

	// main menu and in-game options
	static final String start = "Start";
	static final String soundOn = "Sound: on";
	static final String soundOff = "Sound: off";
	static final String vibrationOn = "Vibration: on";
	static final String vibrationOff = "Vibration: off";
	static final String help = "Help";
	static final String quit = "Quit";
	static final String back = "Main menu";

	// help pages, five lines each
	static final String[][] pages = {
		{ "In menus 2 and 8", "move the cursor,", "5 selects.", "Any key turns", "the help page." },
		{ "You never stop:", "4 and 6 turn you.", "* opens the", "options while", "you play." },
		{ "Collect 10 points", "to win a level.", "A bull's touch", "adds damage; too", "much loses it." },
		{ "There are 14", "levels.", "", "", "" }
	};

	/**
	 * This has the same text as info4, but it is a separate string that is shown under the help
	 * pages.
	 */
	static final String notice = "Press a key";

	// after a failed level
	static final String retry = "Retry";
	/**
	 * This has the same text as back, but it is the label used on the screen after a failed level.
	 */
	static final String mainMenu = "Main menu";

	// level start and end screen
	static final String level = "Level ";
	/**
	 * drawOutro centres this string above the bull that runs across the end screen.
	 */
	static final String congratulations = "Congratulations!";
}
