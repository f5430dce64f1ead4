/*
 * Holds one node's credential flag, username, password, installation directory and share name,
 * with a builder that fills them in. The builder gathers values through chained setters, and
 * autoBuild checks through a bit in propertiesSet that useCredentials was set before it creates
 * the value. toBuilder starts a new builder from an existing value, so a copy with one field
 * changed can be built. equals and hashCode compare the password array by its contents, so two
 * arrays holding the same characters match.
 */
package com.zoho.mickey.ha.dr;

import com.zoho.toolkit.commons.internal.Nullable;

import java.util.Arrays;

final class AutoValue_NodeDetails extends NodeDetails {

  private final boolean useCredentials;

  private final @Nullable String username;

  private final @Nullable char[] password;

  private final @Nullable String installationDir;

  private final @Nullable String shareName;

  /**
   * Private, so values come only from Builder.autoBuild, which has already checked that
   * useCredentials was set; the four other arguments may each be null.
   */
  private AutoValue_NodeDetails(
      boolean useCredentials,
      @Nullable String username,
      @Nullable char[] password,
      @Nullable String installationDir,
      @Nullable String shareName) {
    this.useCredentials = useCredentials;
    this.username = username;
    this.password = password;
    this.installationDir = installationDir;
    this.shareName = shareName;
  }

  @Override
  public boolean useCredentials() {
    return useCredentials;
  }

  @Override
  public @Nullable String username() {
    return username;
  }

  @Override
  public @Nullable char[] password() {
    return password;
  }

  @Override
  public @Nullable String installationDir() {
    return installationDir;
  }

  @Override
  public @Nullable String shareName() {
    return shareName;
  }

  @Override
  public String toString() {
    return "NodeDetails{"
        + "useCredentials=" + useCredentials + ", "
        + "username=" + username + ", "
        + "password=" + Arrays.toString(password) + ", "
        + "installationDir=" + installationDir + ", "
        + "shareName=" + shareName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof NodeDetails) {
      NodeDetails that = (NodeDetails) o;
      // When the other object has this exact class, its password field is read directly; otherwise
      // its accessor is used. A null string matches only null, and Arrays.equals treats two null
      // passwords as equal.
      return (this.useCredentials == that.useCredentials())
           && ((this.username == null) ? (that.username() == null) : this.username.equals(that.username()))
           && (Arrays.equals(this.password, (that instanceof AutoValue_NodeDetails) ? ((AutoValue_NodeDetails) that).password : that.password()))
           && ((this.installationDir == null) ? (that.installationDir() == null) : this.installationDir.equals(that.installationDir()))
           && ((this.shareName == null) ? (that.shareName() == null) : this.shareName.equals(that.shareName()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For each field in declared order, the running value is multiplied by 1000003 and then XORed
    // with that field's hash. The boolean maps to 1231 or 1237 as Boolean.hashCode does, and nulls
    // add 0. The password uses Arrays.hashCode, which keeps this consistent with equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= useCredentials ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (username == null) ? 0 : username.hashCode();
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(password);
    h$ *= 1000003;
    h$ ^= (installationDir == null) ? 0 : installationDir.hashCode();
    h$ *= 1000003;
    h$ ^= (shareName == null) ? 0 : shareName.hashCode();
    return h$;
  }

  @Override
  public NodeDetails.Builder toBuilder() {
    return new AutoValue_NodeDetails.Builder(this);
  }

  static final class Builder extends NodeDetails.Builder {
    private boolean useCredentials;
    private String username;
    private char[] password;
    private String installationDir;
    private String shareName;
    /**
     * Bit 0 is set once useCredentials has been assigned. It is the only property tracked here, so
     * the other fields may stay null at build time.
     */
    private byte propertiesSet;

    Builder() {}

    private Builder(NodeDetails source) {
      this.useCredentials = source.useCredentials();
      this.username = source.username();
      this.password = source.password();
      this.installationDir = source.installationDir();
      this.shareName = source.shareName();
      // Marks useCredentials as set, because the source value always carries it, so autoBuild on
      // this builder succeeds without further calls.
      propertiesSet = (byte) 1;
    }

    @Override
    public NodeDetails.Builder useCredentials(boolean useCredentials) {
      this.useCredentials = useCredentials;
      propertiesSet |= 0b00000001;
      return this;
    }

    @Override
    boolean useCredentials() {
      // Reading the flag before it has been assigned fails instead of returning the default false.
      if ((propertiesSet & 0b00000001) == 0) {
        throw new IllegalStateException("Property \"useCredentials\" has not been set");
      }
      return useCredentials;
    }

    @Override
    public NodeDetails.Builder username(String username) {
      this.username = username;
      return this;
    }

    @Override
    @Nullable String username() {
      return username;
    }

    @Override
    public NodeDetails.Builder password(char[] password) {
      this.password = password;
      return this;
    }

    @Override
    @Nullable char[] password() {
      return password;
    }

    @Override
    public NodeDetails.Builder installationDir(String installationDir) {
      this.installationDir = installationDir;
      return this;
    }

    @Override
    public NodeDetails.Builder shareName(String shareName) {
      this.shareName = shareName;
      return this;
    }

    @Override
    @Nullable String shareName() {
      return shareName;
    }

    @Override
    NodeDetails autoBuild() {
      // propertiesSet must equal exactly 1. For example, a fresh Builder() given only a username
      // still has 0, so this throws "Missing required properties: useCredentials".
      if (propertiesSet != 0b00000001) {
        String missing = "";
        if ((propertiesSet & 0b00000001) == 0) {
          missing += " useCredentials";
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_NodeDetails(
          this.useCredentials,
          this.username,
          this.password,
          this.installationDir,
          this.shareName);
    }
  }

}
