/*
 * Holds one file entry of a download listing: its name, its size as text, its id and its
 * last-modified time, with Lombok accessors.
 */
package cbai.web.app.common.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class DownloadItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;

    private String fileSize;

    private String fileId;

    private Long lastModified;
}
