/*
 * A hook that receives a project ID and the home page's menu list.
 */
package cbai.web.app.common.services;

import cbai.web.app.common.dto.MenuDto;

import java.util.List;

public interface IIndexService {

    void execute(String projectId, List<MenuDto> menuList);
}
