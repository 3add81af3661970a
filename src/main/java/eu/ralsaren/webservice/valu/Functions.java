/*
 * Declares single-method interfaces: actions taking zero or one argument, and functions returning
 * a result from zero, one or two arguments; only the zero-argument function may throw.
 */
package eu.ralsaren.webservice.valu;

public class Functions {

    public interface IAction{
        void Action();
    }
    
    public interface IAction1<T>{
        void Action(T arg0);
    }
    
    public interface IFunc<Res>{
        Res Func()throws Exception;
    }
    
    public interface IFunc1<T, Res>{
        Res Func(T arg0);
    }
    
    public interface IFunc2<T1, T2, Res>{
        Res Func(T1 arg0, T2 arg1);
    }
    public Functions() {
        
    }
}
