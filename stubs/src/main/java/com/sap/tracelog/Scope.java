/* Stand-in for the platform's trace scopes: a scope marks the current thread's step while the wrapped work runs
   and logs its start and end (with the time taken) through log4j (declared for the back end's calls). */
package com.sap.tracelog;

import org.apache.log4j.Logger;

public final class Scope
{
    private static final Logger LOG = Logger.getLogger(Scope.class);

    private final Context.AsyncStepSpec m_spec;
    private final Context.StepName m_stepName;

    Scope(Context.AsyncStepSpec spec, Context.StepName stepName)
    {
        m_spec = spec;
        m_stepName = stepName;
    }

    /** Opens the scope on the current thread; close() ends it. */
    public Scoper scope(String name)
    {
        Context.StepName previous = Context.currentStep();
        Context.setCurrentStep(m_stepName);
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Start " + m_stepName + " [" + name + "] from " + m_spec);
        }
        return new Scoper(name, previous);
    }

    /** An open scope. */
    public final class Scoper
    {
        private final String m_name;
        private final Context.StepName m_previous;
        private final long m_start = System.currentTimeMillis();
        private boolean m_closed;

        Scoper(String name, Context.StepName previous)
        {
            m_name = name;
            m_previous = previous;
        }

        public void close()
        {
            if (m_closed)
            {
                return;
            }
            m_closed = true;
            Context.setCurrentStep(m_previous);
            if (LOG.isDebugEnabled())
            {
                LOG.debug("End " + m_stepName + " [" + m_name + "] after " + (System.currentTimeMillis() - m_start) + " ms");
            }
        }
    }
}
