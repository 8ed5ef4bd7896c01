/*
 * Turns a JSON date string back into a Date with the pattern JsonDateSerializer writes, and hands
 * text that does not fit to Jackson's usual handling.
 */
package optimus.webframework.core.json;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

/**
 * Reads a date written by JsonDateSerializer.
 */
public class JsonDateDeserializer extends JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		try {
			// A new formatter for each call, because SimpleDateFormat keeps parse state and must
			// not be shared between threads.
			return new SimpleDateFormat(JsonDateSerializer.FORMAT).parse(parser.getText());
		} catch (ParseException x) {
			// handleWeirdStringValue lets the context's problem handlers supply a Date; if none
			// does, it throws with the text and the parse message.
			return (Date) context.handleWeirdStringValue(Date.class, parser.getText(), x.getMessage());
		}
	}

}
