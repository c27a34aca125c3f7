/*
 * Form bean holding the selected project id and the file listing that the download page shows.
 */
package cbai.web.app.download.form;

import cbai.web.app.common.dto.DownloadItem;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class DownloadForm implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private List<DownloadItem> detailList;

	private String tableArea_length;
	
	private String projectId;
}
