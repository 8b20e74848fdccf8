/* Stand-in for the platform's trace-log context: the step a thread works in, handed on to the work it starts on
   other threads (declared for the back end's calls). */
package com.sap.tracelog;

public final class Context
{
    private static final ThreadLocal<StepName> s_currentStep = new ThreadLocal<StepName>();

    private Context()
    {
    }

    static StepName currentStep()
    {
        return s_currentStep.get();
    }

    static void setCurrentStep(StepName step)
    {
        if (step == null)
        {
            s_currentStep.remove();
        }
        else
        {
            s_currentStep.set(step);
        }
    }

    /** Hands out specs of work that continues on another thread. */
    public static final class Updater
    {
        private static final Updater s_updater = new Updater();

        private Updater()
        {
        }

        public static Updater get()
        {
            return s_updater;
        }

        public AsyncStepSpec makeAsyncStepSpec()
        {
            return new AsyncStepSpec(Thread.currentThread().getName(), currentStep());
        }
    }

    /** Where a piece of asynchronous work was started: the thread and the step it came from. */
    public static final class AsyncStepSpec
    {
        private final String m_originThread;
        private final StepName m_originStep;

        AsyncStepSpec(String originThread, StepName originStep)
        {
            m_originThread = originThread;
            m_originStep = originStep;
        }

        public String toString()
        {
            return m_originThread + (m_originStep != null ? " (" + m_originStep + ")" : "");
        }
    }

    /** The name of a step: the component and the work. */
    public static final class StepName
    {
        private final String m_component;
        private final String m_name;

        private StepName(String component, String name)
        {
            m_component = component;
            m_name = name;
        }

        public String toString()
        {
            return m_component + "/" + m_name;
        }

        public static final class Make
        {
            private Make()
            {
            }

            public static StepName stepName(String component, String name)
            {
                return new StepName(component, name);
            }
        }
    }
}
