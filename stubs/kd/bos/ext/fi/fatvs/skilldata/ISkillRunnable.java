/* Stand-in for the ERP platform: a skill of the capacity board that pulls its figures for a run. */
package kd.bos.ext.fi.fatvs.skilldata;

public interface ISkillRunnable {
    SkillRunResult pullData(SkillRunContext runContext);
}
