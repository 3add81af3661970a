package app.holder;


public class DelayedAction {
}
