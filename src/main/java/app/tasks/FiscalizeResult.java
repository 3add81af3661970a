package app.tasks;


public class FiscalizeResult {
}
