/*
 * Groups generic callback interfaces for functions and actions; only the no-argument IFunc may
 * throw checked exceptions, which lets the endpoint hand whole remote calls to its async helper.
 */
package eu.ralsaren.webservice.tswallet;

public class Functions {
    public interface IFunc<Res>
    {
        Res Func() throws Exception;

    }
    public interface IFunc1<T, Res>
    {
        Res Func(T arg1);
              
    }
    
    public interface IFunc2<T1, T2, Res>
    {
        Res Func(T1 arg1, T2 arg2);
     
    }
    
    public interface IAction
    {
        void Action();    

    }

    public interface IAction1<T>
    {
        void Action(T arg1);  
    }
}
