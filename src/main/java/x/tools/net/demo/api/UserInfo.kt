package x.tools.net.demo.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as empty strings, zero or
 * empty lists.
 */
@Serializable
class UserInfo {
    var deptId: String = ""
    var avatar: String = ""//头像
    var initPassword: Int = 0//是否初始密码
    var deptName: String = ""//科室名称
    var latitude: String = ""//纬度
    var longitude: String = ""//经度
    var post: String = ""//职位
    var phone: String = ""//电话
    var name: String = ""//姓名
    var alias: String = ""//昵称
    var appType: String = ""
    var seatNo: String = ""//工位号
    var userGroup: String = ""
    var account: String = ""//账号
    var id: String = ""//用户id

    var roles: ArrayList<Roles> = arrayListOf()//角色列表

    var flowRoleIds: ArrayList<String> = arrayListOf()//岗位列表

    var modules: ArrayList<String> = arrayListOf()

}
