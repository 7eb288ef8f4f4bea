package app.codec;

public class DictionaryException extends Exception
{
}
