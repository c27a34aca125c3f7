/*
 * Project summary of id, name, database version and database type; the one-argument constructor
 * sets only the id.
 */
package cbai.web.app.common.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ProjectInfo {

    private String projectId;

    private String projectName;

    private String dbVer;

    private String dbType;

    public ProjectInfo(String projectId) {
        this.projectId = projectId;
    }
}
