package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.util.ArgChecks;

import java.time.Instant;
import java.util.Locale;

/**
 * A FILERO-Ticket is a way to authenticate against a FILERO server. FILERO-Tickets are returned
 * either through a Login with valid credentials or through impersonation with a specified username.
 */
public class Ticket {
  private final String username;
  private final byte[] ticket;
  private final Instant expirationDate;
  private Instant lastValidation;
  private boolean isValid = true;
  private boolean isPrimary;

  /**
   * Creates a new {@code Ticket} with the specified username and ticket.
   *
   * @param username       the username that this ticket belongs to
   * @param isPrimary      whether this is a primary ticket
   * @param ticket         byte array containing the ticket returned by a FILERO server.
   * @param expirationDate the expiration date of the token, null if no validity is known
   */
  public Ticket(String username, boolean isPrimary, byte[] ticket, Instant expirationDate) {
    ArgChecks.notBlank(username, "username");
    ArgChecks.notNull(ticket, "ticket");
    // An empty ticket array is rejected; at least one byte is needed.
    ArgChecks.arrayLength(ticket, 1, Integer.MAX_VALUE, "ticket");

    this.username = username;
    this.isPrimary = isPrimary;
    // The bytes are copied on the way in and out, so outside changes to the array cannot alter
    // this ticket.
    this.ticket = ticket.clone();
    this.expirationDate = expirationDate;
    // A new ticket counts as validated at creation time.
    lastValidation = Instant.now();
  }

  /**
   * Gets the name of the user that this Ticket represents.
   *
   * @return String containing the username.
   */
  public String getUsername() {
    return username;
  }

  /**
   * Checks if this {@code Ticket} is a primary ticket.
   *
   * @return true, if the {@code Ticket} is a primary ticket, else false.
   */
  public boolean isPrimary() {
    return isPrimary;
  }

  /**
   * Gets a copy of the ticket bytes.
   *
   * @return byte array containing the Ticket
   */
  public byte[] getBytes() {
    return ticket.clone();
  }

  /**
   * Gets the expiration date of the {@code Ticket} as Instant object.
   *
   * @return the Instant object at which this Ticket becomes invalid, null if no expiration date is
   * set.
   */
  public Instant getExpirationDate() {
    return expirationDate;
  }

  /**
   * Gets the point in time at which the last validation check took place.
   *
   * @return the Instant object at which the last time this Ticket was validated.
   */
  public Instant getLastValidation() {
    return lastValidation;
  }

  /**
   * Updates the point in time at which the last validation check took place.
   *
   * @param lastValidation the Instant object to be set; usually the current time
   */
  public void setLastValidation(Instant lastValidation) {
    this.lastValidation = lastValidation;
  }

  /**
   * Checks if a Ticket is flagged as invalid.
   *
   * @return true if Ticket is marked as invalid, else false
   */
  public boolean isInvalidated() {
    return !isValid;
  }

  /**
   * Marks this Ticket as invalid.
   */
  public void invalidate() {
    // an invalidated ticket cannot be revalidated
    isValid = false;
  }

  /**
   * Converts the ticket bytes to their hexadecimal string representation.
   *
   * @return string representation of this ticket
   */
  public String toHexString() {
    StringBuilder sb = new StringBuilder(ticket.length * 2);
    for (byte b : ticket) {
      // Each byte becomes two digits, so a 16-byte ticket gives a 32-character string.
      sb.append(String.format("%02x", b));
    }
    // Locale.ENGLISH keeps the upper-casing free of locale-specific letter rules.
    return sb.toString().toUpperCase(Locale.ENGLISH);
  }
}
