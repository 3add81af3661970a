package eu.ralsaren.webservice.moneta;

/**
 * Holder for small callback interfaces. Only IFunc's method may throw a checked exception.
 */
public class Functions {
    //return value, no arguments
    public interface IFunc<Res> {
        Res Func() throws Exception;
    }
    //return value, 1 argument
    public interface IFunc1<T1, Res> {
        Res Func(T1 arg1);
    }
    //return value, 2 arguments
    public interface IFunc2<T1, T2, Res> {
        Res Func(T1 arg1, T2 arg2);
    }
    //return void
    public interface IAction {
        void Action();
    }
    //return void, one argument
    public interface IAction1<T> {
        void Action(T arg1);
    }
}
