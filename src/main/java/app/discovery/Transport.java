/*
 * Enumerates two transport choices, named TLS and NETWORK.
 */
package app.discovery;

public enum Transport {
  TLS,
  NETWORK,
}
