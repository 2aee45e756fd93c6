package apdu.describe;

/** The common type of the card's secure channels, such as {@link CipherSession}. */
public interface SecureChannelBase
{
}
