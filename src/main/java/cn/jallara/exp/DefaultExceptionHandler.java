/*
 * Handles a throwable by printing its stack trace to standard error.
 */
package cn.jallara.exp;

public class DefaultExceptionHandler implements ExceptionHandler
{
    @Override
    public void handleException(Throwable e)
    {
        e.printStackTrace();
    }
}
