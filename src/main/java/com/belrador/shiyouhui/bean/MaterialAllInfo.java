/*
 * Groups four lists of teaching book data (versions, sections, grades and subjects), each typed by
 * a nested class from its own bean, beside a state string.
 */
package com.belrador.shiyouhui.bean;

import java.util.List;

public class MaterialAllInfo {

    public String state;
    public List<TeachingBookVersionInfo.TeachingBookVersion> teachingBookVersions;
    public List<TeachingBookSectionInfo.TeachingBookSection> sectionList;
    public List<TeachingBookGradeInfo.TeachingBookGrade> teachingBookGrades;
    public List<TeachingBookSubjectInfo.TeachingBookSubject> teachingBookSubjects;

}
