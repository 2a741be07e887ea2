/*
 * Starts the program by passing its command-line arguments unchanged to JSystemDataUI.main.
 */
package systems.oblazo.jsystemdata;

public class JSystemData {
  public static void main(String[] args) {
    JSystemDataUI.main(args);
  }
}
