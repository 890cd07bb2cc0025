package parser;

/**
 * The parse state XFormParseHandler.handle takes (the form engine's XForm parser hands no element
 * to a handler, so nothing makes one).
 */
public class ParseState {
}
