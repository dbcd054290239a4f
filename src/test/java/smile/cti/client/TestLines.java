package smile.cti.client;

/** Puts a line of the connector in a state, as the connector's call events do. */
public class TestLines {

	public static LineInfo set(ClientConnector connector, String name, int state, String party) {
		LineInfo line = null;
		for (LineInfo l : connector.getLines()) {
			if (l.getName().equals(name)) {
				line = l;
			}
		}
		if (line == null) {
			line = new LineInfo(name);
			connector.getLines().add(line);
		}
		line.setState(state, party);
		return line;
	}
}
