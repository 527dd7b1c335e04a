/*
 * Parses and formats the pipe-delimited text messages exchanged with clients: a header of user
 * GUID, token GUID and a decimal flags number, then a free-form payload. parse() builds a Message
 * from incoming text, the Object constructor wraps any value as a Gson JSON payload, and asText()
 * renders the fields back to text, optionally prefixed by a sequence number.
 */
package com.raltetro.collaboration;

import com.google.gson.Gson;

import java.text.ParseException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Message {

    private static final String GuidPattern = "(?i:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})";
    /**
     * The header must start the string and the payload runs to its end, newlines included; GUID
     * hex digits match in either case.
     */
    private static final Pattern ValidHeaderRegex = Pattern.compile("^u:(?<user>" + GuidPattern + ")\\|t:(?<token>" + GuidPattern + ")\\|(?<flags>[0-9]+)\\|(?<payload>(?s:.*))$");
    private static final Gson gson = new Gson();
    /*
    * Header flags - the bits represent:
    * bit 0 (0x1): Message is intended for the server.
    * bit 1 (0x2): Message payload is an edit message.
    * bit 2 (0x4): Message is a preview message.
    */
    private static final int IntendedForServer = 0x01;
    private static final int EditMessage = 0x02;
    private static final int PreviewMessage = 0x04;
    
    public String user = new UUID(0, 0).toString();
    public String token = new UUID(0, 0).toString();
    public int flags;
    public Integer sequenceNumber = null;
    public String payload;

    public static Message parse(String s) throws ParseException {
        Matcher m = ValidHeaderRegex.matcher(s);
        if (!m.find()) {
            throw new ParseException("com.raltetro.collaboration.Message could not be parsed", 0);
        }
        Message o = new Message();
        o.user = m.group("user");
        o.token = m.group("token");
        // The flags group holds only digits, but a run too long for an int makes parseInt throw
        // NumberFormatException rather than ParseException.
        o.flags = Integer.parseInt(m.group("flags"));
        o.payload = m.group("payload");
        return o;
    }

    public Message() {
    }

    public Message(Object parameter) {
        payload = gson.toJson(parameter);
    }

    public boolean isIntendedForServer() {
        // Each test checks one bit; for example flags 6 marks an edit and preview message that is
        // not for the server.
        return (flags & IntendedForServer) == IntendedForServer;
    }

    public boolean isEditMessage() {
        return (flags & EditMessage) == EditMessage;
    }

    public boolean isPreviewMessage() {
        return (flags & PreviewMessage) == PreviewMessage;
    }

    /**
     * With sequenceNumber 5 and flags 2 the text is "5|u:<user>|t:<token>|2|<payload>"; that
     * prefixed form does not match the parse pattern, which must start with "u:".
     */
    public String asText() {
        return (sequenceNumber != null ? sequenceNumber.toString() + "|" : "")
                + "u:" + user + "|t:" + token + "|" + flags + "|" + payload;
    }

    @Override
    public String toString() {
        return this.asText();
    }
}
