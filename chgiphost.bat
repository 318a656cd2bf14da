@java -DORACLE_HOME="%ORACLE_HOME%" -cp "%~dp0target\classes" oracle.chgip.StartUp %*
