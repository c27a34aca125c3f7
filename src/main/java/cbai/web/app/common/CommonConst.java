/*
 * An empty class in the common package; it declares no constants or members.
 */
package cbai.web.app.common;

public class CommonConst {
}
