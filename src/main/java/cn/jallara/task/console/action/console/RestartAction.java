/*
 * Declares an empty class with no fields or methods.
 */
package cn.jallara.task.console.action.console;

public class RestartAction {
}
